package com.dorvarex.girgir.framework.util

import tv.athena.util.NetworkUtils

/** Whether a network is connected. */
fun isNetworkAvailable(): Boolean = NetworkUtils.isNetworkAvailable(ActivityTracker.context)
