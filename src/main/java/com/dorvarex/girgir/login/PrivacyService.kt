package com.dorvarex.girgir.login

import android.Manifest
import android.app.Activity
import android.content.Context
import com.dorvarex.girgir.framework.platform.IDialog
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.service.IRPCService
import com.yy.hiidostatis.api.HiidoSDK
import service.ServiceLocator
import java.time.LocalDate

/** The privacy consent: its dialog, and the start of what waited for it (the long connection, stats). */
class PrivacyService : IPrivacyService {

    override fun isAgreePrivacyAgreement() = PrivacyDialog.isAgreed()

    override fun isPhonePermissionDeniedSameDay(): Boolean =
        DrawableUtil.appContext?.getSharedPreferences("permission_denied", Context.MODE_PRIVATE)
            ?.getString(Manifest.permission.READ_PHONE_STATE, null) == LocalDate.now().toString()

    override fun getPrivacyDialog(activity: Activity, scenes: IPrivacyService.Scenes, callback: IPrivacyService.Callback): IDialog =
        PrivacyDialog().also { dialog ->
            dialog.callback = object : IPrivacyService.Callback by callback {
                override fun onConfirmed() {
                    agree()
                    callback.onConfirmed()
                }
            }
        }

    /** The first agreement starts the RPC service and the group chat, as the start does for a user who agreed before. */
    override fun agree() {
        if (PrivacyDialog.isAgreed()) return
        PrivacyDialog.isPrivacyAgreed = true
        ServiceLocator.getService(IRPCService::class.java)?.initService()
        ServiceLocator.getService(IIMChatService::class.java)?.initGroupChat()
        HiidoSDK.instance().appRun()
    }
}
