package com.dorvarex.girgir.update

import android.app.Activity
import app.update.UpdateConfig
import com.dorvarex.girgir.update.api.IUpdateService

/** Update checks through the update library, set up by the app's UpdateConfig. */
class UpdateService : IUpdateService {

    /** A manual check, so the login page always gets an answer: the new version's dialog or "no update". */
    override fun updateOnLoginPage(activity: Activity) {
        UpdateConfig(activity).build().checkForUpdate(CHECK_MANUAL)
    }

    companion object {
        const val CHECK_MANUAL = 1
    }
}
