/*
 * Sets up the process at start. onCreate initialises the runtime and the shared app context,
 * registers each service implementation with ServiceLocator under its interface, and only then
 * starts the launch tasks, so the tasks run after every registration below. Where one object backs
 * several users the sharing is set up here: a single LocalRPCService is the raw RPC transport, the
 * base of both wrapped RPC services and the transport given to Turnover, and one
 * FaceIdentifyService is registered for two interfaces. The launchTasks latch lets other code wait
 * for the background tasks.
 */
package com.dorvarex.girgir

import android.app.Application
import android.content.pm.ApplicationInfo
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.hiido.HiidoService
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.hiido.api.IOaid
import com.dorvarex.girgir.home.HomeService
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.home.quick.repo.BgmController
import com.dorvarex.girgir.home.quick.repo.IBgm
import com.dorvarex.girgir.home.quick.repo.IVQMUserInfo
import com.dorvarex.girgir.home.quick.repo.IVQuickMatchFemaleRepo
import com.dorvarex.girgir.home.quick.repo.IVQuickMatchMaleRepo
import com.dorvarex.girgir.home.quick.repo.VQMUserInfoRepo
import com.dorvarex.girgir.home.quick.repo.VQuickMatchFemaleRepo
import com.dorvarex.girgir.home.quick.repo.VQuickMatchMaleRepo
import com.dorvarex.girgir.launchtasks.AnchorTask
import com.dorvarex.girgir.launchtasks.tasks.AsyncLaunchTaskMain
import com.dorvarex.girgir.launchtasks.tasks.AsyncLaunchTaskTwo
import com.dorvarex.girgir.launchtasks.tasks.SyncLaunchTaskMain
import com.dorvarex.girgir.mediaservice.MediaService
import com.dorvarex.girgir.profile.UserService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.dorvarex.girgir.login.AccountService
import com.dorvarex.girgir.login.IAccountService
import com.dorvarex.girgir.login.ILoginService
import com.dorvarex.girgir.login.IPrivacyService
import com.dorvarex.girgir.login.LoginService
import com.dorvarex.girgir.login.PrivacyService
import com.dorvarex.girgir.service.CommonHeader
import com.dorvarex.girgir.service.ICommonHeader
import com.dorvarex.girgir.service.IRPCService
import com.dorvarex.girgir.service.RPCService
import com.irpcservice.LocalRPCService
import com.platform.riskcontrol.sdk.core.RiskConfig
import com.platform.riskcontrol.sdk.core.RiskImpl
import com.dorvarex.girgir.update.UpdateService
import com.dorvarex.girgir.update.api.IUpdateService
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import com.dorvarex.girgir.videobeauty.VideoBeautyService
import com.duowan.voice.shortvideo.IShortVideo
import com.duowan.voice.shortvideo.ShortVideoService
import service.ServiceLocator
import com.lorranex.turnover.Turnover
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.charge.PayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.GiftUIService
import com.dorvarex.girgir.orderreview.IOrderPunish
import com.dorvarex.girgir.orderreview.OrderPunishService
import tv.athena.crash.CrashService
import tv.athena.crash.api.ICrashService
import tv.athena.http.HttpService
import tv.athena.http.api.IHttpService
import tv.athena.service.api.hide.IService
import tv.athena.service.rpcservice.RpcServiceImpl
import tv.athena.util.AppRuntime
import java.util.concurrent.CountDownLatch
import oaid.OaidService
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.im.IMChatService

/**
 * The app's start: registers the service implementations, then runs the launch tasks.
 */
class GirgirApplication : Application() {

    /** Opens when the background launch tasks are done. */
    lateinit var launchTasks: CountDownLatch
        /**
         * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        private set

    override fun onCreate() {
        super.onCreate()
        // Debug mode follows the debuggable flag of the installed build's manifest.
        AppRuntime.init(this, applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // Set before registration and the launch tasks, since code such as AccountManager and
        // AppConfigLoader reads this context and gets null without it.
        DrawableUtil.appContext = this
        // Finishes before the launch tasks start, so those tasks run with all of these services
        // already in the locator.
        registerServices()
        // AnchorTask.start gets the sync task first and the two async ones after it, and the latch
        // it returns becomes launchTasks.
        launchTasks = AnchorTask.start(listOf(SyncLaunchTaskMain(), AsyncLaunchTaskMain(), AsyncLaunchTaskTwo()))
    }

    /**
     * Each call maps an interface class to an instance created right here, one after another in
     * the order written, on the thread running onCreate.
     */
    private fun registerServices() {
        // Registered first, so the crash service is in the locator before any later constructor
        // runs.
        ServiceLocator.register(ICrashService::class.java, CrashService())
        ServiceLocator.register(IHttpService::class.java, HttpService())
        ServiceLocator.register(IHiido::class.java, HiidoService())
        ServiceLocator.register(ICommonHeader::class.java, CommonHeader())
        ServiceLocator.register(IHomeService::class.java, HomeService())
        ServiceLocator.register(ILoginService::class.java, LoginService())
        ServiceLocator.register(IPrivacyService::class.java, PrivacyService())
        ServiceLocator.register(IAccountService::class.java, AccountService())
        ServiceLocator.register(IOaid::class.java, OaidService())
        ServiceLocator.register(IUserService::class.java, UserService())
        ServiceLocator.register(com.dorvarex.girgir.login.IUploadService::class.java, com.dorvarex.girgir.login.UploadService())
        ServiceLocator.register(com.dorvarex.girgir.profile.api.IFollowService::class.java, com.dorvarex.girgir.profile.FollowService())
        ServiceLocator.register(com.dorvarex.girgir.login.IBizSwitchService::class.java, com.dorvarex.girgir.login.BizSwitchService())
        ServiceLocator.register(com.dorvarex.girgir.schemalaunch.IUriService::class.java, com.dorvarex.girgir.schemalaunch.UriService())
        // One transport instance is shared: it is registered as com.irpcservice.IRPCService,
        // wrapped by RpcServiceImpl and RPCService, and handed to Turnover.init below; a second
        // instance would give these users different transports.
        val transport = LocalRPCService()
        val rpc = RpcServiceImpl(transport)
        ServiceLocator.register(com.irpcservice.IRPCService::class.java, transport)
        // The RpcServiceImpl is registered under IService and also passed, with the transport,
        // into RPCService.
        ServiceLocator.register(IService::class.java, rpc)
        // This IRPCService is the app's com.dorvarex.girgir.service interface, a different type
        // from the transport's com.irpcservice.IRPCService above.
        ServiceLocator.register(IRPCService::class.java, RPCService(rpc, transport))
        ServiceLocator.register(IMediaService::class.java, MediaService())
        ServiceLocator.register(IUpdateService::class.java, UpdateService())
        // Not a locator registration: the risk-control SDK is initialised here with the package
        // name, between the update and video beauty registrations.
        RiskImpl.init(this, RiskConfig(packageName))
        ServiceLocator.register(IVideoBeautyService::class.java, VideoBeautyService())
        ServiceLocator.register(IShortVideo::class.java, ShortVideoService())
        ServiceLocator.register(IIMChatService::class.java, IMChatService())
        // The same object is registered for both the face-identify and certification interfaces.
        val face = com.dorvarex.girgir.faceidentify.FaceIdentifyService()
        ServiceLocator.register(com.dorvarex.girgir.faceidentify.api.IFaceIdentifyService::class.java, face)
        ServiceLocator.register(com.dorvarex.girgir.certification.api.ICertificationService::class.java, face)
        ServiceLocator.register(IBgm::class.java, BgmController())
        ServiceLocator.register(IVQuickMatchMaleRepo::class.java, VQuickMatchMaleRepo())
        ServiceLocator.register(IVQuickMatchFemaleRepo::class.java, VQuickMatchFemaleRepo())
        ServiceLocator.register(IVQMUserInfo::class.java, VQMUserInfoRepo())
        // Turnover receives the same transport as the RPC services, after they are registered.
        Turnover.init(transport)
        ServiceLocator.register(IPayUIService::class.java, PayUIService())
        ServiceLocator.register(IGiftUIService::class.java, GiftUIService())
        // init runs on the instance before it is registered, so lookups only see it after init has
        // returned.
        ServiceLocator.register(IOrderPunish::class.java, OrderPunishService().apply { init() })
        ServiceLocator.register(com.dorvarex.girgir.dynamic.api.IDynamicService::class.java, com.dorvarex.girgir.dynamic.DynamicService())
        ServiceLocator.register(com.duowan.voice.videochat.api.IMediaCenter::class.java, com.duowan.voice.room.MediaCenter())
        ServiceLocator.register(com.dorvarex.girgir.store.IMediaStore::class.java, com.dorvarex.girgir.store.MediaStore())
        ServiceLocator.register(com.dorvarex.girgir.hiido.api.IReportCode::class.java, com.dorvarex.girgir.hiido.ReportCodeService())
        ServiceLocator.register(com.duowan.voice.videochat.api.IVideoChatService::class.java, com.duowan.voice.videochat.VideoChatService())
        // The teenager-mode interface is served by TeenagerService from the personal usermode
        // package.
        ServiceLocator.register(com.dorvarex.girgir.teenager.api.ITeenagerService::class.java, com.dorvarex.girgir.personal.usermode.TeenagerService())
        ServiceLocator.register(tv.athena.live.component.videoeffect.IVideoEffectService::class.java, tv.athena.live.component.videoeffect.VideoEffectService())
        ServiceLocator.register(com.dorvarex.girgir.game.IGameService::class.java, com.dorvarex.girgir.game.GameService())
        ServiceLocator.register(com.dorvarex.girgir.feedback.IFeedbackLogService::class.java, com.dorvarex.girgir.feedback.FeedbackLogService())
        // Group chat configuration comes from the im package, while navigation and family call
        // come from the voice group service package.
        ServiceLocator.register(com.norvino.voicegroup.api.IGroupChatConfigureService::class.java, com.dorvarex.girgir.im.GroupChatConfigureService())
        ServiceLocator.register(com.norvino.voicegroup.api.IGroupNavigationService::class.java, com.norvino.voicegroup.service.GroupNavigationService())
        ServiceLocator.register(com.norvino.voicegroup.api.IFamilyCall::class.java, com.norvino.voicegroup.service.FamilyCallService())
        ServiceLocator.register(com.dorvarex.girgir.webview.api.IWebViewService::class.java, com.dorvarex.girgir.webview.WebViewService())
        // Last registration; registerServices returns after it and onCreate then starts the launch
        // tasks.
        ServiceLocator.register(com.dorvarex.girgir.personal.api.IPersonalService::class.java, com.dorvarex.girgir.personal.PersonalService())
    }
}
