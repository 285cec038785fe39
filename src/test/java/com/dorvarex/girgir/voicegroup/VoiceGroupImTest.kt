package com.dorvarex.girgir.voicegroup

import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.login.ILoginService
import com.norvino.voicegroup.VoiceGroupManager
import com.syroren.im.HMR
import com.syroren.im._internals.bridge.helper.HummerNative
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import service.ServiceLocator

/** The group IM follows the login: opened for the logged-in user from the first run on, closed on logout. */
@RunWith(RobolectricTestRunner::class)
class VoiceGroupImTest {
    @After
    fun end() = StartTest.endConnection()

    @Test
    fun loggingInOpensTheGroupImAndLoggingOutClosesIt() {
        // A fresh install: the privacy consent sets the group chat up, the first login opens it.
        val main = StartTest.logIn()
        assertEquals(HMR.State.Opened, HMR.getState())
        assertEquals(10001L, VoiceGroupManager.getLoginUid())

        ServiceLocator.find(ILoginService::class.java)!!.logout(main)
        ShadowLooper.idleMainLooper()
        assertEquals(HMR.State.Closed, HMR.getState())
    }

    @Test
    fun aFailingOpenIsRetriedThreeTimesThenReported() {
        StartTest.logIn()
        HMR.close(null)
        val transport = HummerNative.transport
        HummerNative.transport = null
        try {
            VoiceGroupManager.onAppLogin(10001L, "", "")
        } finally {
            HummerNative.transport = transport
        }
        assertEquals(3, VoiceGroupManager.retryCount)
        assertEquals("login error", ShadowToast.getTextOfLatestToast())
        assertEquals(HMR.State.Closed, HMR.getState())
    }
}
