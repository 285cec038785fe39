/*
 * Runs five service initialisations in a fixed order: analytics, user, IM chat, channel, then
 * dynamic. Each service is looked up through ServiceLocator and skipped when none is registered.
 * Privacy consent gates only the channel trace and the HiidoSDK appRun call; the other services
 * are initialised whether or not consent was given.
 */
package com.dorvarex.girgir.launchtasks.tasks

import com.dorvarex.girgir.dynamic.api.IDynamicService
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.LaunchTrace
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.launchtasks.AnchorTask
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.schemalaunch.IChannelService
import com.yy.hiidostatis.api.HiidoSDK
import service.ServiceLocator

class AsyncLaunchTaskTwo : AnchorTask(TAG) {

    companion object {
        val TAG = "AsyncLaunchTaskTwo"
    }

    override fun run() {
        initHiido()
        initUser()
        initIMChat()
        initChannel()
        initDynamic()
    }

    private fun initChannel() {
        // Without consent the channel trace is not started, and nothing in this task starts it
        // later.
        if(PrivacyDialog.isAgreed()){
            ServiceLocator.find(IChannelService::class.java)?.initChannelTrace("demoapp")
        }
    }
    private fun initHiido() {
        ServiceLocator.find(IHiido::class.java)?.also {
            // Throws if DrawableUtil.appContext is still null, so the context must be set before
            // this task runs.
            it.init(DrawableUtil.appContext!!)
        }
        LaunchTrace.mark("initHiido end")
        // 计数统计系统
        if(PrivacyDialog.isAgreed()){
            HiidoSDK.instance().appRun()
        }
    }

    private fun initIMChat() {
        ServiceLocator.find(IIMChatService::class.java)?.init()
    }

    private fun initDynamic() {
        ServiceLocator.find(IDynamicService::class.java)?.init()
    }

    private fun initUser() {
        ServiceLocator.find(IUserService::class.java)?.init()
    }
}
