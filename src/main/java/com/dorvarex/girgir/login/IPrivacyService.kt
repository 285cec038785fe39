package com.dorvarex.girgir.login

import android.app.Activity
import com.dorvarex.girgir.framework.platform.IDialog

/** The privacy-policy consent. */
interface IPrivacyService {

    /** FIRST: on the login page's start; SECOND: before each login. */
    enum class Scenes { FIRST, SECOND }

    interface Callback {
        fun onCancelled()
        fun onConfirmed()
        fun onFinished()
    }

    fun isAgreePrivacyAgreement(): Boolean

    /** Whether the phone-state permission was refused today. */
    fun isPhonePermissionDeniedSameDay(): Boolean

    /** The consent dialog of [scenes]; once agreed it confirms without showing. */
    fun getPrivacyDialog(activity: Activity, scenes: Scenes, callback: Callback): IDialog

    /** Records the consent and starts what waited for it. */
    fun agree()
}
