/*
 * Runs LiveSdkRepo's channel, seat, live and management requests against a local RPC service, with
 * the app started as a logged-in user. start waits for the app's launch tasks, marks privacy as
 * agreed, initialises the RPC service and logs the uid in. asUser swaps the repo's RPC service for
 * a new connection under another uid for one block, then restores the first. Callback requests go
 * through got, which idles the main looper and leaves the answer or error code in a Got; the
 * direct ones return Ko.Success or Ko.Failure. Broadcast and chat pushes reach pushes through Sly,
 * and most tests run on the main thread through StartTest.onMain.
 */
package tv.athena.livesdk.repo

import com.dorvarex.girgir.GirgirApplication
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.service.IRPCService
import com.irpcservice.Code
import com.irpcservice.LocalRPCService
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientChannel
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientInterconnect
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLivepublish
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientLiveroom
import event.ChatEvent
import event.StrBroadcastEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import server.Lpfm2
import server.Server
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.live.ILiveCallback
import tv.athena.live.LiveCallback
import tv.athena.livesdk.Ko
import tv.athena.livesdk.LiveSdk
import tv.athena.service.api.ISubscribeGroupTypeCallback
import tv.athena.service.api.ServiceFailResult
import tv.athena.service.api.hide.IService
import java.util.concurrent.TimeUnit

/**
 * The live SDK's requests as the app joins them: LiveSdk.repo() over the transport that the start
 * gives it, answered by the server's lpfm2 services from the seeded rooms. The server outlives one
 * test's app, so each test keeps to its own room or seat.
 */
@RunWith(RobolectricTestRunner::class)
class LiveSdkRepoTest {

    /**
     * Broadcast and chat events in arrival order, filled once start subscribes the collector.
     */
    private val pushes = ArrayList<Any>()

    /**
     * Sly calls these MessageBinding methods by the event's parameter type.
     */
    private val collector = object {
        @MessageBinding fun on(e: StrBroadcastEvent) = pushes.add(e)
        @MessageBinding fun on(e: ChatEvent) = pushes.add(e)
    }

    /** Ends this test's logins: a later test's login of the same user would kick them, and a kick posts a status. */
    @After
    fun logOut() = listOf(10001L, 10002L, 10003L, 10004L).forEach { LocalRPCService().apply { connect(); login(it) } }

    @Test
    fun aUserEntersAndLeavesAChannelAndTheOthersInItSeeIt() = StartTest.onMain {
        val repo = start(10001)
        // Subscribes to 50001's string broadcasts so the enter and exit pushes are collected.
        // Subscribed fails the test if the subscription fails.
        ServiceLocator.find(IService::class.java)!!.subscribeStrBroadcast(setOf("50001"), Subscribed)
        assertTrue(repo.enterChannel("50001", "", "", false, "") is Ko.Success)
        // A successful entry records the channel in the heartbeat.
        assertEquals(50001L, HeartBeatRepo.default.channelSid)

        // User 10004 enters through its own connection while this user stays in.
        asUser(10004) { StartTest.onMain { repo.enterChannel("50001", "", "", false, "") } }
        val online = got<Lpfm2ClientChannel.GetOnlineUserListResp> { repo.getOnlineUserList(50001, 0, 10, it) }.value!!
        // The list holds both users, 10001 and 10004.
        assertEquals(listOf(10001L, 10004L), online.users.map { it.uid })
        asUser(10004) { repo.exitChannel("50001", "", null) }

        val seen = pushes.filterIsInstance<StrBroadcastEvent>().map { Lpfm2ClientChannel.ChannelUserChanged.parseFrom(it.data) }
        // Three pushes: the first user's entry with count 1, the second's entry with count 2, and
        // the second's exit with count 1.
        assertEquals(listOf("小雨 true 1", "小北 true 2", "小北 false 1"), seen.map { "${it.user.nickName} ${it.enter} ${it.onlineCount}" })
        repo.exitChannel("50001", "", null)
        // Exiting sets the heartbeat's channel back to 0.
        assertEquals(0L, HeartBeatRepo.default.channelSid)
    }

    @Test
    fun aMemberTakesASeatSetsItsMicAndLeavesIt() = StartTest.onMain {
        val repo = start(10001)
        repo.enterChannel("50003", "", "", false, "")
        // Asks for seat 2 and is given position 2.
        assertEquals(2, got<Lpfm2ClientInterconnect.StartInterconnectResp> { repo.startInterconnect(50003, 0, intArrayOf(2), 0, "", it) }.value!!.position)
        repo.updateAudioStatus(50003, 10001, 1, null)
        repo.updateMediaType(50003, Lpfm2ClientLiveroom.MT_AV, 0, null)
        // The stream name joins sid, uid and the 7 passed in: 50003_10001_7.
        val stream = repo.getStreamConfig(50003, 7) as Ko.Success

        assertEquals("50003_10001_7 ${Lpfm2ClientLiveroom.MT_AV}", "${stream.value.streamName} ${stream.value.mediaType}")
        // Positions start at 1, so position 2 is index 1.
        val seat = roomInfo(repo, 50003).micStreamInfos[1]
        assertEquals(listOf(10001L, 1, 1, Lpfm2ClientLiveroom.MT_AV), listOf(seat.user.uid, seat.micStatus, seat.audioStatus, seat.mediaType))
        repo.closeInterconnect(50003, 10001, 0, "", null)
        // Closing the interconnect sets the seat's mic status back to 0.
        assertEquals(0, roomInfo(repo, 50003).micStreamInfos[1].micStatus)
        repo.exitChannel("50003", "", null)
    }

    @Test
    fun anInvitedMemberIsToldAndAgreeingSeatsThem() = StartTest.onMain {
        val repo = start(10002)
        repo.enterChannel("50003", "", "", false, "")
        // User 10003 invites 10002 to seat 3, and the invite arrives as a unicast chat push.
        asUser(10003) { repo.inviteInterconnect(50003, 10002, 50003, intArrayOf(3), 0, 1, false, "", null) }
        // single fails unless exactly one invite push arrived.
        val told = pushes.filterIsInstance<ChatEvent>().single { it.functionName == "linkInviteUnicast" }
        assertEquals(10003L, Lpfm2ClientInterconnect.LinkInvite.parseFrom(told.data).inviteUser.uid)

        val invite = got<Lpfm2ClientInterconnect.GetInviteInterconnectResp> { repo.getInviteInterconnect(50003, intArrayOf(), 10002, it) }.value!!.invite
        // Agreeing with type 5 records sid 50003 and type 5 in the heartbeat.
        val reply = repo.replyInviteInterconnectSuspend(50003, true, invite.inviteUser, 5, intArrayOf(), 1, false, "")
        assertTrue(reply is Ko.Success)
        assertEquals("50003 5", "${HeartBeatRepo.default.liveSid} ${HeartBeatRepo.default.liveBzType}")
        // Seat 3 is index 2.
        assertEquals(10002L, roomInfo(repo, 50003).micStreamInfos[2].user.uid)
        // The invitation is used up.
        assertEquals(Server.NOT_FOUND, got<Lpfm2ClientInterconnect.GetInviteInterconnectResp> { repo.getInviteInterconnect(50003, intArrayOf(), 10002, it) }.error)
        repo.exitChannel("50003", "", null)
    }

    @Test
    fun theOwnerGoesLiveChangesItAndEndsIt() = StartTest.onMain {
        val repo = start(10002)
        // The owner has live permission.
        assertTrue(got<Lpfm2ClientLivepublish.CheckLivePermissionResp> { repo.checkLivePermission(0, it) }.value!!.hasPermission)
        // startLive returns a Ko directly. Type 3 becomes the heartbeat's live type.
        val live = repo.startLive(50002, "晚安曲", "https://img.example/c.jpg", 3, 1, null, 0, 0, "") as Ko.Success
        assertEquals("50002 3", "${HeartBeatRepo.default.liveSid} ${HeartBeatRepo.default.liveBzType}")
        assertEquals("晚安曲 10002", "${live.value.liveInfo.title} ${live.value.liveInfo.uid}")

        // Only the title is set in the update.
        val title = arrayOf(Lpfm2ClientLivepublish.LiveUpdateInfo().apply { this.title = "夜话" })
        repo.updateLiveInfo(50002, title, null)
        repo.switchLiveMode(50002, 2, null)
        assertEquals("夜话 2", roomInfo(repo, 50002).baseInfo.let { "${it.title} ${it.liveMode}" })
        repo.endLive(50002, "夜话", null)
        // Ending the live sets the room's base sid to 0.
        assertEquals(0L, roomInfo(repo, 50002).baseInfo.sid)
        // The last live keeps the title that was set during it.
        assertEquals("夜话", got<Lpfm2ClientLivepublish.GetLastLiveInfoResp> { repo.getLastLiveInfo(intArrayOf(), it) }.value!!.liveInfo.title)
    }

    @Test
    fun theOwnerMakesAManagerWhoMutesAndKicksMembers() = StartTest.onMain {
        val repo = start(10002)
        // Makes 10003 a manager of 50002, so the role list holds owner and manager.
        repo.updateUserRole(50002, 10003, true, null)
        val managers = got<Lpfm2ClientChannel.GetChannelUserByRoleResp> { repo.getChannelUserByRole(50002, it) }.value!!
        assertEquals(listOf(10002L, 10003L), managers.users.map { it.user.uid })
        // 10004 enters with the room's password.
        asUser(10004) { StartTest.onMain { repo.enterChannel("50002", "1234", "", false, "") } }

        var muted = false
        // The manager mutes 10004, and Result sets muted to true on success.
        asUser(10003) { repo.muteUser("50002", 10004, true, Result { muted = it }) }
        assertTrue(muted)
        assertTrue(got<Lpfm2ClientChannel.IsUserTextDisabledResp> { repo.isUserTextDisabled("50002", 10004, it) }.value!!.disabled)
        assertEquals(listOf("小北"), got<Lpfm2ClientChannel.GetTextDisabledUserInfoListResp> { repo.getTextDisabledUserInfoList("50002", it) }.value!!.users.map { it.nickName })

        asUser(10003) { repo.kickUser("50002", longArrayOf(10004), 0, "", null) }
        // After the kick, the entry is still answered, but the base response carries BLOCKED.
        val again = asUser(10004) { StartTest.onMain { repo.enterChannel("50002", "1234", "", false, "") } } as Ko.Success
        assertEquals(Lpfm2.BLOCKED, again.value.baseResp.code)
        // The manager's own channel list holds 50002.
        val mine = got<Lpfm2ClientChannel.GetMyChannelListResp> { asUser(10003) { repo.getMyChannelList(intArrayOf(150), intArrayOf(), intArrayOf(), it) } }
        assertEquals(listOf("50002"), mine.value!!.channels.map { it.sid })
    }

    @Test
    fun aManagerSetsTheNoticeAndTheNameThatTheRoomShows() {
        val repo = start(10002)
        assertEquals("欢迎来到深夜电台", got<Lpfm2ClientLivepublish.GetNoticeResp> { repo.getNotice(50002, it) }.value!!.notice)
        repo.setNotice(50002, "今晚十点开播", null)
        repo.updateChannel(50002, "深夜电台2", null)
        // Both changes show in the room info.
        assertEquals("今晚十点开播 深夜电台2", roomInfo(repo, 50002).let { "${it.notice} ${it.channelInfo.name}" })
        assertEquals("文明聊天，禁止发布违规内容", got<Lpfm2ClientLivepublish.GetPublicScreenNoticeResp> { repo.getPublicScreenNotice(it) }.value!!.notice)
    }

    @Test
    fun enteringIsRefusedWithTheServersCodeAndStopsTheHeartbeat() = StartTest.onMain {
        val repo = start(10001)
        // Calls HeartBeatRepo.开始 with 1 so the refused entry has a heartbeat to stop; channelSid
        // reads 0 afterwards.
        HeartBeatRepo.开始(1L)
        // A wrong password still comes back as Ko.Success. The refusal is in the base response
        // code.
        val locked = repo.enterChannel("50002", "0000", "", false, "") as Ko.Success
        assertEquals(Lpfm2.NEED_PASSWORD, locked.value.baseResp.code)
        assertEquals(0L, HeartBeatRepo.default.channelSid)
        // An unknown sid is refused the same way, with NOT_FOUND.
        assertEquals(Server.NOT_FOUND, (repo.enterChannel("59999", "", "", false, "") as Ko.Success).value.baseResp.code)
        // Without a login the transport refuses the request itself.
        val anonymous = asUser(0) { StartTest.onMain { repo.enterChannel("50001", "", "", false, "") } }
        // The transport's own refusal is a Ko.Failure carrying its code and message.
        assertEquals(Ko.Failure(Server.UNAUTHORIZED, "not logged in"), anonymous)
    }

    @Test
    fun theRulesOfSeatsLivesAndMutingRefuseWhoMayNot() = StartTest.onMain {
        val repo = start(10004)
        // Asking for a seat before entering is refused with NOT_IN_CHANNEL.
        assertEquals(Lpfm2.NOT_IN_CHANNEL, got<Lpfm2ClientInterconnect.StartInterconnectResp> { repo.startInterconnect(50003, 0, intArrayOf(2), 0, "", it) }.error)
        repo.enterChannel("50003", "", "", false, "")
        // Seat 1 in 50003 is already held.
        assertEquals(Lpfm2.SEAT_TAKEN, got<Lpfm2ClientInterconnect.StartInterconnectResp> { repo.startInterconnect(50003, 0, intArrayOf(1), 0, "", it) }.error)
        assertEquals(Ko.Failure(Lpfm2.NOT_IN_CHANNEL, "10004 has no seat"), repo.getStreamConfig(50003, 1))
        // A plain member may not go live or close another member's seat.
        assertEquals(Lpfm2.NO_RIGHT, (repo.startLive(50003, "", "", 1, 1, null, 0, 0, "") as Ko.Failure).errorCode)
        assertEquals(Lpfm2.NO_RIGHT, got<Lpfm2ClientInterconnect.CloseInterconnectResp> { repo.closeInterconnect(50003, 10003, 0, "", it) }.error)
        var muted: Boolean? = null
        repo.muteUser("50003", 10003, true, Result { muted = it })
        // muteUser's result comes through the main looper, so it is idled before muted is read.
        ShadowLooper.idleMainLooper()
        assertFalse(muted!!)
        // This member has no live permission, unlike the owner in the live test.
        assertFalse(got<Lpfm2ClientLivepublish.CheckLivePermissionResp> { repo.checkLivePermission(0, it) }.value!!.hasPermission)
        repo.exitChannel("50003", "", null)
    }

    @Test
    fun koHelperGivesTheBaseRespsCodeOrTheTransportsAndAnUndecodableAnswerFails() {
        val ok = Lpfm2ClientCommon.BaseResp()
        val refused = Lpfm2ClientCommon.BaseResp().apply { code = 403; message = "no" }
        // A default BaseResp with transport code 0 gives Ko.Success of the mapped value.
        assertEquals(Ko.Success("a"), KoHelper.fromResult("a", ok, Code(0, "")) { "a" })
        // A BaseResp refusal becomes a Failure with its code 403 and message.
        assertEquals(Ko.Failure(403, "no"), KoHelper.fromResult("a", refused, Code(0, "")) { "a" })
        // With no response at all, the transport's code 3 and message pass through.
        assertEquals(Ko.Failure(3, "not connected"), KoHelper.fromResult(null, null, Code(3, "not connected")) { "a" })

        val notice = Got<Lpfm2ClientLivepublish.GetNoticeResp>()
        // A one-byte protobuf body that cannot be decoded as the response.
        val garbage = com.irpcservice.Message("", "", emptyMap(), com.irpcservice.Message.Body("protobuf", byteArrayOf(15)))
        GetNoticeSuccessCallback("t", "s", "f", 0L, notice).onCallback(1, com.irpcservice.ServiceId("s", "f"), garbage)
        // The callback reports PARSE_FAILED and sets no value.
        assertEquals(PARSE_FAILED, notice.error)
        assertNull(notice.value)
    }

    /** Starts the app as user [uid] who agreed to the privacy policy, so the live SDK has its transport. */
    private fun start(uid: Long): LiveSdkRepo {
        val app = RuntimeEnvironment.getApplication() as GirgirApplication
        // The launch tasks must finish within 20 seconds before the RPC service is set up.
        assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
        Sly.subscribe(collector)
        PrivacyDialog.isPrivacyAgreed = true
        ServiceLocator.find(IRPCService::class.java)!!.initService()
        (ServiceLocator.find(com.irpcservice.IRPCService::class.java) as LocalRPCService).login(uid)
        return LiveSdk.repo()
    }

    /** Runs [block] as another phone, logged in as [uid] (none when 0). */
    private fun <T> asUser(uid: Long, block: () -> T): T {
        // The current service is kept and restored in finally, even if the block throws.
        val mine = LiveSdkRepo.getRpcService()!!
        // A new connection logged in as uid. With uid 0 it is connected but not logged in, which
        // the transport refuses.
        LiveSdkRepo.setRpcService(LocalRPCService().apply { connect(); if (uid != 0L) login(uid) })
        try {
            // Idles the main looper so the block's answers arrive before the service is swapped
            // back.
            return block().also { ShadowLooper.idleMainLooper() }
        } finally {
            LiveSdkRepo.setRpcService(mine)
        }
    }

    /**
     * The !! fails the test if the room-info request returns an error instead of a value.
     */
    private fun roomInfo(repo: LiveSdkRepo, sid: Long) = got<Lpfm2ClientLiveroom.GetLiveRoomInfoResp> { repo.getLiveRoomInfo(sid, it) }.value!!.info

    /** Makes the request [call] and waits for its answer, which comes through the main looper. */
    private fun <T> got(call: (ILiveCallback<T>) -> Unit) = Got<T>().also(call).also { ShadowLooper.idleMainLooper() }

    /**
     * Keeps the answer or error code. Both stay null until the callback runs.
     */
    private class Got<T> : ILiveCallback<T> {
        var value: T? = null
        var error: Int? = null

        override fun onDataLoaded(result: T) { value = result }
        override fun onDataNotAvailable(errno: Int, desc: String) { error = errno }
    }

    /**
     * Passes true to the lambda on success and false on failure.
     */
    private class Result(private val to: (Boolean) -> Unit) : LiveCallback {
        override fun onSuccess() = to(true)
        override fun onFailed() = to(false)
    }

    /**
     * Ignores success and throws on a failed subscribe, failing the test.
     */
    private object Subscribed : ISubscribeGroupTypeCallback {
        override fun onSuccess(context: String, seq: Long) {}
        override fun onFail(result: ServiceFailResult, e: Exception?) = error("subscribe failed")
    }
}
