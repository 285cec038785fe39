/*
 * Exercises the app's registered IService end to end. Requests go out in the nano, data and
 * byte-unpack forms. Answers and failure codes come back through the callback classes at the
 * bottom of the file. Server pushes and connection changes arrive on the Sly bus, where the
 * collector appends them to events. Most tests call start first, which waits for the app's launch
 * tasks, subscribes the collector and starts the RPC service; transport then gives the
 * LocalRPCService so a user can be logged in. Answer, Unpacking and Subscribing only record what
 * their callbacks receive, and the tests assert on those fields, usually after idling the main
 * looper.
 */
package com.dorvarex.girgir.service

import com.dorvarex.girgir.GirgirApplication
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.service.request.RpcRequest
import com.dorvarex.girgir.service.request.ServiceRequest
import com.dorvarex.girgir.service.request.ServiceResult
import com.girgir.proto.nano.GirgirUser
import com.google.protobuf.nano.MessageNano
import com.irpcservice.DigitGroup
import com.irpcservice.LocalRPCService
import event.ChatEvent
import event.ConnectStatusEvent
import event.DigitGroupBroadcastEvent
import event.StrBroadcastEvent
import model.CurrencyChargeMessage
import model.ServiceDataResponse
import model.ServiceResponse
import model.ServiceUnPackResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly
import tv.athena.service.api.ConnectStatus
import tv.athena.service.api.IBindCallback
import tv.athena.service.api.IByteArrayCallback
import tv.athena.service.api.IDataCallback
import tv.athena.service.api.IMessageCallback
import tv.athena.service.api.ISubscribeGroupTypeCallback
import tv.athena.service.api.IUnPack
import tv.athena.service.api.ServiceFailResult
import tv.athena.service.api.hide.IService
import java.util.concurrent.TimeUnit

/**
 * The backend as the app registered it: requests through RpcServiceImpl to the server stand-in,
 * pushes back as events, and the connection's status. Each test logs in its own user, since the
 * server and the event bus outlive one test's app.
 */
@RunWith(RobolectricTestRunner::class)
class RpcServiceTest {

    /**
     * Holds pushes and statuses in the order they arrive. It is a new list for each test instance
     * and is only filled once start has subscribed the collector.
     */
    private val events = ArrayList<Any>()

    /**
     * Routes each pushed event type into events. For ConnectStatusEvent only the status is kept,
     * so the status test can compare events to a plain list of ConnectStatus values.
     */
    private val collector = object {
        @MessageBinding fun on(e: ChatEvent) = events.add(e)
        @MessageBinding fun on(e: DigitGroupBroadcastEvent) = events.add(e)
        @MessageBinding fun on(e: StrBroadcastEvent) = events.add(e)
        @MessageBinding fun on(e: ConnectStatusEvent) = events.add(e.status)
    }

    /**
     * Looked up on each access and cast to LocalRPCService, so tests can call login on the
     * registered transport.
     */
    private val transport get() = ServiceLocator.find(com.irpcservice.IRPCService::class.java) as LocalRPCService

    @Test
    fun aRequestInEachFormGetsTheServersAnswerAndAServerErrorItsCode() {
        val service = start()
        // Uid 99 is requested but appears in no answer: the asserts below expect just two users,
        // for 10002 and then 10001, in request order.
        val req = GirgirUser.GetUserInfosReq().apply { uids = longArrayOf(10002, 10001, 99) }
        // Nano form: get() supplies the empty response the answer is parsed into, and nanoData is
        // recorded.
        val nano = Answer { GirgirUser.GetUserInfosResp() }
        service.send<MessageNano>("c1", "girgirUser", "getUserInfos", req, emptyMap(), nano)
        // Data form with an explicit protobuf content type: the answer arrives as raw bytes in
        // ServiceDataResponse.data, so get() is not needed; if it were called, error would throw
        // and fail the test.
        val data = Answer { error("unused") }
        service.send("c2", "girgirUser", "getUserInfos", MessageNano.toByteArray(req), "protobuf", "t2", emptyMap(), data)
        // Byte form: the service hands the raw answer to Unpacking.unPack, which keeps the bytes
        // and returns true.
        val bytes = Unpacking(parses = true)
        service.send("c3", "girgirUser", "getUserInfos", MessageNano.toByteArray(req), emptyMap(), bytes)
        // Runs the callbacks posted to the main looper; no answer is read before this.
        ShadowLooper.idleMainLooper()

        // All three forms must decode to the same response.
        val answers = listOf(nano.answer as GirgirUser.GetUserInfosResp,
            GirgirUser.GetUserInfosResp.parseFrom(data.answer as ByteArray), GirgirUser.GetUserInfosResp.parseFrom(bytes.answer))
        answers.forEach { assertEquals(listOf("阿杰", "小雨"), it.data.map { user -> user.nickName }) }

        // Changing a profile needs a logged-in user: the server's code reaches the fail callback.
        val denied = Answer { GirgirUser.UpdateUserInfoByPropsResp() }
        service.send<MessageNano>("c4", "girgirUser", "updateUserInfoByProps", GirgirUser.UpdateUserInfoByPropsReq(), emptyMap(), denied)
        ShadowLooper.idleMainLooper()
        // The failure carries the server's code as resultCode, and no answer is recorded.
        assertEquals(Server.UNAUTHORIZED, denied.failure!!.resultCode)
        assertNull(denied.answer)
    }

    @Test
    fun theServersPushesReachTheAppAsEventsWhileItIsSubscribed() {
        val service = start()
        // Logs in as 10003 so the profile change is allowed; the server then sends the new profile
        // back to this user as a unicast.
        transport.login(10003)
        val update = GirgirUser.UpdateUserInfoByPropsReq().apply { props = mapOf("nickName" to "橙子酱") }
        service.send<MessageNano>("c", "girgirUser", "updateUserInfoByProps", update, emptyMap(), Answer { GirgirUser.UpdateUserInfoByPropsResp() })
        // Checked without idling the looper, so the unicast must already be in events when send
        // returns; single() also fails if more than one chat event came.
        val unicast = events.filterIsInstance<ChatEvent>().single()
        assertEquals("girgirUser.updateUserInfoUnicast", "${unicast.serviceName}.${unicast.functionName}")
        assertEquals("橙子酱", GirgirUser.UserInfo.parseFrom(unicast.payload).nickName)

        val subscribed = Subscribing()
        // Subscribes digit group type 7, id 50001, and the string topic for the same room; each
        // success counts in subscribed.
        service.subscribeBroadcast(arrayListOf(CurrencyChargeMessage(7, 50001)), subscribed)
        service.subscribeStrBroadcast(setOf("room:50001"), subscribed)
        val seat = GirgirUser.UserInfo().apply { uid = 10002 }
        Server.broadcast(DigitGroup(7, 50001), "room", "seatChanged", seat)
        Server.broadcast("room:50001", "room", "seatChanged", seat)
        // Topic room:50002 was never subscribed, so this broadcast must add nothing; the single()
        // calls below would fail if it did.
        Server.broadcast("room:50002", "room", "seatChanged", seat)
        val digit = events.filterIsInstance<DigitGroupBroadcastEvent>().single()
        // Type and id come from the digit group, and the uid from the UserInfo payload.
        assertEquals(listOf(7L, 50001L, 10002L), listOf(digit.type, digit.id, GirgirUser.UserInfo.parseFrom(digit.data).uid))
        assertEquals("room:50001", events.filterIsInstance<StrBroadcastEvent>().single().topic)

        service.unsubscribeBroadcast(arrayListOf(CurrencyChargeMessage(7, 50001)), subscribed)
        service.unSubscribeStrBroadcast(setOf("room:50001"), subscribed)
        // After both unsubscribes, the same two broadcasts must leave events unchanged.
        val before = events.size
        Server.broadcast(DigitGroup(7, 50001), "room", "seatChanged", seat)
        Server.broadcast("room:50001", "room", "seatChanged", seat)
        assertEquals(before, events.size)
        // The count of 4 is two subscribes plus two unsubscribes, each reporting onSuccess once.
        assertEquals(4, subscribed.succeeded)
    }

    @Test
    fun theStatusFollowsTheTransportAndAKickOffReachesTheKickCallback() {
        val service = start()
        var kick = ""
        // Records uid and reason as "uid:reason", so one assert checks both.
        service.setKickByService(object : IBindCallback {
            override fun onKickOut(reason: Long, linkinfo: Int, uid: String) {
                kick = "$uid:$reason"
            }
        })
        transport.login(10002)
        // After login, the registered service reports BINDED.
        assertEquals(ConnectStatus.BINDED, service.getConnectStatus())
        // The same user logs in on another phone: the server ends this login.
        LocalRPCService().apply { connect(); login(10002) }

        // The kick names the logged-in uid 10002 and the server's login-elsewhere reason code.
        assertEquals("10002:${Server.KICK_LOGIN_ELSEWHERE}", kick)
        // One event per change of status: the transport's repeated mappings post none.
        val status = listOf(ConnectStatus.CONNECTING, ConnectStatus.CONNECTED, ConnectStatus.BINDED, ConnectStatus.CONNECTED)
        // CONNECTING and CONNECTED come from initService in start, BINDED from the login, and
        // CONNECTED again from the kick. Comparing the whole of events also shows that no push
        // arrived in this test.
        assertEquals(status, events)
        // The status flow of the IRPCService found here ends at CONNECTED as well.
        assertEquals(ConnectStatus.CONNECTED, ServiceLocator.find(IRPCService::class.java)!!.svcStatusFlow.value)
    }

    @Test
    fun withoutPrivacyConsentTheServiceIsNotStartedAndRequestsFailWithTheTransportsCode() {
        val app = RuntimeEnvironment.getApplication() as GirgirApplication
        assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
        val service = ServiceLocator.find(IService::class.java)!!
        // This test calls neither start nor initService, so the collector is not subscribed and
        // the status is UNKNOWN.
        assertEquals(ConnectStatus.UNKNOWN, service.getConnectStatus())

        val answer = Answer { GirgirUser.GetUserInfosResp() }
        service.send<MessageNano>("c", "girgirUser", "getUserInfos", GirgirUser.GetUserInfosReq(), emptyMap(), answer)
        ShadowLooper.idleMainLooper()
        // The request fails with the transport's NOT_CONNECTED code rather than a server code.
        assertEquals(LocalRPCService.NOT_CONNECTED, answer.failure!!.resultCode)
        val subscribing = Subscribing()
        service.subscribeStrBroadcast(setOf("room:50001"), subscribing)
        // Subscribing fails with the same code through onFail, so succeeded stays 0.
        assertEquals(LocalRPCService.NOT_CONNECTED, subscribing.failure!!.resultCode)
    }

    @Test
    fun anAnswerThatDoesNotUnpackFailsAsAParseFailure() {
        val service = start()
        val bytes = Unpacking(parses = false)
        // With parses = false, unPack returns false, which the service reports as
        // SERVER_PARSE_FAILED with resultCode 0 and no success callback.
        service.send("c", "girgirUser", "getUserInfos", ByteArray(0), emptyMap(), bytes)
        ShadowLooper.idleMainLooper()
        assertEquals(ServiceFailResult.ErrorType.SERVER_PARSE_FAILED.value, bytes.failure!!.errorType)
        assertEquals(0, bytes.failure!!.resultCode)
        assertNull(bytes.answer)
    }

    @Test
    fun theAppsRequestsGiveTheDecodedAnswerOrTheServersCode() = StartTest.onMain {
        start()
        val users = RpcRequest().apply {
            serverName = "girgirUser"
            functionName = "getUserInfos"
            reqParam = GirgirUser.GetUserInfosReq().apply { uids = longArrayOf(10001) }
        }
        // execute returns a ServiceResult, whose getData gives the decoded GetUserInfosResp on
        // success; the three lambdas are left empty here.
        val found = ServiceRequest.execute<GirgirUser.GetUserInfosResp>(users, { }, { _, _ -> }, { })
        assertEquals("小雨", found.getData()!!.data.single().nickName)

        // Reuses the same request with a function name the server does not know, which comes back
        // as ServiceResult.Failure carrying NOT_FOUND.
        users.functionName = "getUserInfoz"
        val missing = ServiceRequest.execute<GirgirUser.GetUserInfosResp>(users, { }, { _, _ -> }, { })
        assertEquals(Server.NOT_FOUND, (missing as ServiceResult.Failure).code)
    }

    /** Starts the app as a user who agreed to the privacy policy, so the RPC service is started. */
    private fun start(): IService {
        val app = RuntimeEnvironment.getApplication() as GirgirApplication
        // Waits up to 20 seconds for the app's launch tasks and fails the test if they have not
        // finished.
        assertTrue(app.launchTasks.await(20, TimeUnit.SECONDS))
        // Subscribed before initService so the first status changes, from CONNECTING on, reach
        // events.
        Sly.subscribe(collector)
        PrivacyDialog.isPrivacyAgreed = true
        ServiceLocator.find(IRPCService::class.java)!!.initService()
        return ServiceLocator.find(IService::class.java)!!
    }

    /**
     * Records the outcome of a nano or data request: answer holds nanoData or the raw data bytes,
     * and failure holds the fail result. get() supplies the message to parse into, built by into
     * on each call.
     */
    private class Answer(private val into: () -> MessageNano) : IMessageCallback<MessageNano>, IDataCallback {
        var answer: Any? = null
        var failure: ServiceFailResult? = null

        override fun get() = into()
        override fun onMessageSuccess(v: ServiceResponse<MessageNano>) { answer = v.nanoData }
        override fun onMessageSuccess(response: ServiceDataResponse) { answer = response.data }
        override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) { failure = errorCode }
    }

    /**
     * Serves as both the byte callback and its unpacker. get returns this, and unPack keeps the
     * bytes and returns parses. On success the response's ts3Data is cast back to Unpacking to
     * read those bytes.
     */
    private class Unpacking(private val parses: Boolean) : IByteArrayCallback<IUnPack>, IUnPack {
        private var data: ByteArray? = null
        var answer: ByteArray? = null
        var failure: ServiceFailResult? = null

        override fun get() = this
        override fun unPack(data: ByteArray) = parses.also { this.data = data }
        override fun onMessageSuccess(response: ServiceUnPackResponse) { answer = (response.ts3Data as Unpacking).data }
        override fun onMessageFail(errorCode: ServiceFailResult, e: Exception?) { failure = errorCode }
    }

    /**
     * Counts successful subscribe and unsubscribe calls and keeps the last failure.
     */
    private class Subscribing : ISubscribeGroupTypeCallback {
        var succeeded = 0
        var failure: ServiceFailResult? = null

        override fun onSuccess(context: String, seq: Long) { succeeded++ }
        override fun onFail(result: ServiceFailResult, e: Exception?) { failure = result }
    }
}
