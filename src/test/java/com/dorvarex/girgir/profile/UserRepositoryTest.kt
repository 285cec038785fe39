/*
 * Tests of UserRepository, UserModeManager and the loading done at login, each driven after
 * StartTest.logIn and checked against the server's user rows. loaded() builds an IDataCallback
 * that appends either the data or the error code to one list, so success and failure land in call
 * order and a test can assert that exactly one result came with single(). Tests that change a user
 * row write it back in finally. The @After hook closes the connection.
 */
package com.dorvarex.girgir.profile

import android.view.View
import android.widget.TextView
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.im.ChatTest
import com.dorvarex.girgir.personal.R as PersonalR
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.personal.usermode.UserModeManager
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.repository.UserRepository
import com.duowan.voice.videochat.VideoChatService
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.nano.GirgirUser
import com.google.protobuf.nano.MessageNano
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.GirgirUserService
import server.Server
import service.ServiceLocator

/** The user's own data through UserRepository after a login (as uid 10001 unless named), against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserRepositoryTest {

    @After
    fun end() = StartTest.endConnection()

    /**
     * The list and the callback are returned as a pair; the list is written only by the callback,
     * on whichever path it is called.
     */
    private fun <T> loaded(): Pair<MutableList<Any?>, IDataCallback<T>> {
        val results = ArrayList<Any?>()
        return results to object : IDataCallback<T> {
            override fun onDataLoaded(data: T) { results += data }
            override fun onDataNotAvailable(error: Int, msg: String?) { results += error }
        }
    }

    @Test
    fun editingOwnProfileStoresItAndTheNextLoadShowsIt() {
        StartTest.logIn()
        val userService = ServiceLocator.find(IUserService::class.java)!!
        val me = userService.getCurrentUserInfo()!!
        assertEquals(10001L, me.uid)
        val row = Server.state.user(10001)!!
        // The nick and the interests array are kept before the update, so finally can write them
        // back.
        val kept = row.getString("nickName") to row.getJSONArray("interests")
        try {
            // The interests change is made on the object passed in and the nick through the props
            // map. The read below checks that both reached the server.
            me.interests = arrayOf("摄影")
            val (results, callback) = loaded<GirgirUser.UserInfo?>()
            UserRepository.updateUserInfo(me, callback, hashMapOf("nickName" to "雨后"), updateInterests = true)
            ShadowLooper.idleMainLooper()
            assertEquals("雨后", (results.single() as GirgirUser.UserInfo).nickName)

            val (loadedInfo, load) = loaded<GirgirUser.UserInfo?>()
            // Read back with callbackMode = 2, and expected to deliver exactly one result carrying
            // both changes.
            UserRepository.getUserInfo2(10001, load, callbackMode = 2)
            ShadowLooper.idleMainLooper()
            val info = loadedInfo.single() as GirgirUser.UserInfo
            assertEquals(listOf("雨后", "摄影"), listOf(info.nickName, info.interests.single()))
        } finally {
            // put returns the row, so both fields are restored in one chain.
            row.put("nickName", kept.first).put("interests", kept.second)
        }
    }

    @Test
    fun theServersChangeOfTheNickIsPushedAndMineShowsIt() {
        // Logs in with another account: the server calls below act on uid 10005.
        val main = StartTest.logIn("13800000005", "5151")
        main.requireViewById<View>(PersonalR.id.main_tab_mine).performClick()
        ShadowLooper.idleMainLooper()
        val nick = main.requireViewById<TextView>(PersonalR.id.mine_nick)
        assertEquals("青山", nick.text.toString())
        try {
            // 青山 edits his nick on another device: the server keeps it and pushes updateUserInfoUnicast.
            val req = GirgirUser.UpdateUserInfoByPropsReq().apply { props = hashMapOf("nickName" to "青山远") }
            // Calls the server's handler directly as uid 10005, not through the app, so the new
            // nick can only reach the mine tab by the push.
            GirgirUserService.functions.getValue("updateUserInfoByProps")(Server.Call(10005, emptyMap(), MessageNano.toByteArray(req)))
            // Polls until the mine tab's nick text changes, since the push is delivered outside
            // the test's own calls.
            ChatTest.waitUntil { nick.text.toString() == "青山远" }
        } finally {
            // Puts the nick back on the server row, whether or not the wait succeeded.
            Server.state.user(10005)!!.put("nickName", "青山")
        }
    }

    @Test
    fun aRemarkIsStoredForTheCallerAndATooLongOneReportsItsCode() {
        StartTest.logIn()
        val answers = ArrayList<Pair<Int, String>>()
        // The answers are expected in request order: the valid remark answers 0 with its text, and
        // the one over 12 characters answers 20001.
        UserRepository.modifyUserRemarkName(10002, "篮球阿杰") { code, text -> answers += code to text }
        UserRepository.modifyUserRemarkName(10002, "一个超过十二个字的非常长的备注名") { code, text -> answers += code to text }
        ShadowLooper.idleMainLooper()
        assertEquals(0 to "篮球阿杰", answers[0])
        assertEquals(20001, answers[1].first)
        val (results, callback) = loaded<List<GirgirUser.UserInfo>?>()
        // The stored remark is read back through getUserInfos as the remarkName on 10002's info.
        UserRepository.getUserInfos(longArrayOf(10002), callback)
        ShadowLooper.idleMainLooper()
        assertEquals("篮球阿杰", (results.single() as List<*>).filterIsInstance<GirgirUser.UserInfo>().single().remarkName)
    }

    @Test
    fun teenagerModeTurnsOnWithItsPasswordLeavesTheCallAndComesBackAfterALogin() {
        val main = StartTest.logIn()
        val calls = ServiceLocator.find(IVideoChatService::class.java) as VideoChatService
        // A call to 10002 is started first, so the test can check that turning teenager mode on
        // ends it.
        calls.startVideoChat(main, 10002, VideoChatFrom.INVITE_FROM_PROFILE, BusinessType.VIDEO_1V1)
        val link = calls.link!!
        ShadowLooper.idleMainLooper()
        val manager = UserModeManager.getInstance()
        val (results, callback) = loaded<Boolean>()
        manager.openTeenagerMode("2580", callback)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Any?>(true), results)
        // Only the password given when the mode was opened is accepted.
        assertTrue(manager.isTeenagerModeOn && manager.checkPassword("2580") && !manager.checkPassword("0000"))
        assertEquals(com.duowan.voice.videochat.api.LinkStatus.END, link.linkStatusData.value)
        // The server row's youthMode.status is 1 while the mode is on, and 0 after it is closed.
        assertEquals(1, Server.state.user(10001)!!.getJSONObject("youthMode").getInt("status"))

        // A logout resets the mode here; the next login restores it from the server.
        ServiceLocator.find(ILoginService::class.java)!!.logout(main)
        assertFalse(manager.isTeenagerModeOn)
        StartTest.logIn(screen = StartTest.started()!!)
        assertTrue(manager.isTeenagerModeOn)
        // With a null callback, the result is checked only through the manager's state and the
        // server row after the looper runs.
        manager.closeTeenagerMode(null)
        ShadowLooper.idleMainLooper()
        assertFalse(manager.isTeenagerModeOn)
        assertEquals(0, Server.state.user(10001)!!.getJSONObject("youthMode").getInt("status"))
    }

    @Test
    fun theTeenagerTipWaitsOutTheRegistrationDay() {
        val main = StartTest.logIn()
        // With the user's usual row the entry dialog is wanted. After registerTime is set to now
        // and the user logs in again, it is not wanted on the registration day.
        assertTrue(UserModeManager.getInstance().modeDialogLiveData.value!!.needShowEntryDialog)
        ServiceLocator.find(ILoginService::class.java)!!.logout(main)
        val row = Server.state.user(10001)!!.put("registerTime", System.currentTimeMillis())
        try {
            StartTest.logIn(screen = StartTest.started()!!)
            assertFalse(UserModeManager.getInstance().modeDialogLiveData.value!!.needShowEntryDialog)
        } finally {
            row.remove("registerTime")
        }
    }

    @Test
    fun theLoginLoadsTheBoundAccounts() {
        StartTest.logIn()
        // The bound accounts loaded during login must report a bound phone.
        assertTrue(UserRepository.isPhoneBound())
    }

    @Test
    fun aSceneSwitchQueryTheServerRefusesStillEnds() {
        StartTest.logIn()
        // The server stand-in has no scene switches: the query ends with none instead of waiting forever.
        assertNull(StartTest.onMain { UserRepository.querySwitchByScene(1) })
    }
}
