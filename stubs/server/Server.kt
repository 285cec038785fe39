// Stand-in for the app's backend (not available): a small server in the app's process, behind the
// transport stand-in (com.irpcservice.LocalRPCService). Its state is in memory, seeded from a plain
// data file (see State); each request goes to the handler its service registered for its function,
// which computes the answer from the state and the request; pushes go to the connections they
// concern. Everything runs on the caller's thread.
package server

import com.google.protobuf.nano.MessageNano
import com.irpcservice.DigitGroup
import com.irpcservice.LocalRPCService
import com.irpcservice.RPCParam
import java.util.concurrent.CopyOnWriteArrayList

object Server {
    const val UNAUTHORIZED = 401
    const val NOT_FOUND = 404

    /** Kick reason: the same uid logged in on another connection. */
    const val KICK_LOGIN_ELSEWHERE = 1L

    /** An error answer: [code] reaches the caller's fail callback. */
    class Failure(val code: Int, message: String) : Exception(message)

    /** One request as a handler sees it: [uid] is the sender (0 before login), [data] its body. */
    class Call(val uid: Long, val headers: Map<String, String>, val data: ByteArray) {
        fun <T : MessageNano> decode(message: T): T = MessageNano.mergeFrom(message, data)

        fun loggedIn(): Long = if (uid != 0L) uid else throw Failure(UNAUTHORIZED, "not logged in")
    }

    /** The handlers of one service, registered by function name with [on]. */
    abstract class Service(val name: String) {
        internal val functions = HashMap<String, (Call) -> MessageNano>()

        fun on(function: String, handler: (Call) -> MessageNano) {
            functions[function] = handler
        }
    }

    /** Every service the server answers; a feature adds its Service object here. */
    private val services: Map<String, Service> by lazy {
        (listOf<Service>(GirgirUserService, GirgirShortVideoService, Lpfm2ChannelService, Lpfm2LivePublishService,
            Lpfm2InterconnectService, Lpfm2StreamManageService, Lpfm2LiveRoomService, HummerService, GirgirFaceService,
            GirgirLiveplayService, VideoMatchService, GirgirRelationService, TurnoverService, TurnoverService.Props, RcsService, DynamicServer,
            GirgirNoticeService, SpfMissionService, GirgirSearchService, FindYouDynamicService, GirgirGuardService, FindYouPrivilegeService, SpfImdockService, ImPlayService, VideoChatService, FindYouRevenueService, FamilySquareService, FamilyService) +
            RiskService.all).associateBy { it.name }
    }

    val state: State by lazy { State.load() }

    private val connections = CopyOnWriteArrayList<LocalRPCService>()

    /** Answers [param] from [connection]: the encoded answer, or a Failure. */
    @Synchronized
    fun call(connection: LocalRPCService, param: RPCParam): ByteArray {
        val handler = services[param.serviceName]?.functions?.get(param.funcName)
            ?: throw Failure(NOT_FOUND, "no function ${param.serviceName}.${param.funcName}")
        return MessageNano.toByteArray(handler(Call(connection.uid, param.headers, param.protoData)))
    }

    fun connect(connection: LocalRPCService) {
        connections.addIfAbsent(connection)
    }

    /** Binds [connection] to [uid]; any other connection of that uid is kicked off. */
    @Synchronized
    fun login(connection: LocalRPCService, uid: Long) {
        connections.filter { it !== connection && it.uid == uid }.forEach { it.kickoff(KICK_LOGIN_ELSEWHERE) }
    }

    /** Ends the login of [uid] on all its connections for [reason]. */
    fun kick(uid: Long, reason: Long) {
        connections.filter { it.uid == uid }.forEach { it.kickoff(reason) }
    }

    fun unicast(uid: Long, service: String, function: String, message: MessageNano) =
        unicast(uid, service, function, MessageNano.toByteArray(message))

    /** Pushes [data] as it is, for a push whose body is no message; false when no connection of [uid]'s is logged in. */
    fun unicast(uid: Long, service: String, function: String, data: ByteArray): Boolean {
        val to = connections.filter { it.uid == uid }
        to.forEach { it.receive(service, function, null, data) }
        return to.isNotEmpty()
    }

    fun broadcast(group: DigitGroup, service: String, function: String, message: MessageNano) {
        val data = MessageNano.toByteArray(message)
        connections.filter { group in it.digitGroups }.forEach { it.receive(service, function, group, data) }
    }

    fun broadcast(topic: String, service: String, function: String, message: MessageNano) {
        val data = MessageNano.toByteArray(message)
        connections.filter { topic in it.strGroups }.forEach { it.receive(service, function, topic, data) }
    }
}
