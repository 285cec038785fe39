package com.dorvarex.girgir.commonresource.util

import android.content.res.Resources
import tv.athena.util.ufc9a_2

/** The app's resources. */
fun getResources(): Resources = ufc9a_2.ﶻ().resources
