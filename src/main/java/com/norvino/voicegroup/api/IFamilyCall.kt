package com.norvino.voicegroup.api

import android.app.Activity

/** What the voice groups ask of the host app. */
interface IFamilyCall {
    /** Loads the family props list after a login. */
    fun initFamilyPropsList()

    /** Opens the web page [url]. */
    fun openH5(activity: Activity, url: String)
}
