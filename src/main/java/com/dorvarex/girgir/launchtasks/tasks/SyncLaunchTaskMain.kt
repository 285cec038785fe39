/*
 * Performs the main-thread part of launch in a fixed order. It loads privacy state first, then the
 * network lookup and RPC services (with consent only), then tracker and logging setup and the HTTP
 * client configuration. After those come domains, app config and performance monitoring, and last
 * the home, revenue and group chat services. Many steps call PrivacyDialog.isAgreed() or use
 * DrawableUtil.appContext, so their behaviour depends on state set before or early in run(). The
 * HTTP client gets one interceptor that rewrites request domains and adds common headers. It also
 * gets a DNS that chooses HttpDnsResolver or the system resolver on each lookup, by current
 * consent.
 */
package com.dorvarex.girgir.launchtasks.tasks

import android.app.Application
import android.content.Context
import com.duowan.voice.shortvideo.IShortVideo
import com.dorvarex.girgir.commonresource.bean.domain.DomainManager
import com.dorvarex.girgir.commonresource.bean.domain.replaceDomain
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.hugo.DebugLog
import com.dorvarex.girgir.framework.hugo.DebugLogger
import com.dorvarex.girgir.framework.hugo.monitor.MonitorLogger
import com.dorvarex.girgir.framework.perf.IPerfMonitor
import com.dorvarex.girgir.framework.perf.PerfMonitorConfig
import com.dorvarex.girgir.framework.perf.PerfMonitorScene
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.DrawableUtil
import com.dorvarex.girgir.framework.util.LaunchTrace
import com.dorvarex.girgir.framework.util.NetUtil
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.launchtasks.AnchorTask
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.personal.api.IPersonalService
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.api.gift.IRevenueConfigService
import com.dorvarex.girgir.revenue.api.vip.IVipUIService
import com.dorvarex.girgir.richtext.api.IRichTextService
import com.dorvarex.girgir.service.ICommonHeader
import com.dorvarex.girgir.service.IRPCService
import com.dorvarex.girgir.service.perf.GirGirRpcSceneMonitor
import com.lorranex.meta.privacy.CurrencyOrPropsUpdateMessage
import com.yy.hiidostatis.defs.obj.Property
import appconfig.AppConfigManager
import appconfig.AppConfigLoader
import appconfig.HttpDnsResolver
import env.EnvManager
import log.Logger
import logging.SimpleLoggerFactory
import perf.PerfMonitor
import service.ServiceLocator
import task.TaskRunner
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import tv.athena.http.api.IDns
import tv.athena.http.api.IHttpService
import tv.athena.http.api.IRequest
import tv.athena.http.api.IRequestInterceptor
import tv.athena.util.AppRuntime
import net.slog.SLog
import net.slog.SLogBinder
import okhttp3.Dns
import java.io.File
import java.net.InetAddress
import android.net.http.HttpResponseCache

/**
 * 主要进行一些权限检查，日志配置，环境check
 */
class SyncLaunchTaskMain : AnchorTask(TAG) {

    companion object {
        val TAG = "SyncLaunchTaskMain"
        private val appName = "girgir"
        /**
         * Resolves to "girgir/logs"; initBasicConfig passes it to ActivityTracker together with
         * appName.
         */
        private val logDir = "$appName/logs"
    }

    /**
     * Logs the hostname, then leaves the decision to the platform default HTTPS verifier; initHttp
     * installs it in the HTTP config.
     */
    private var hostnameVerifier: HostnameVerifier = HostnameVerifier {
            hostname,
            session ->
        Logger.info(
            TAG,
            "default hostname verify $hostname"
        )
        HttpsURLConnection.getDefaultHostnameVerifier()
            .verify(hostname, session)
    }

    @DebugLog
    override fun run() {
        val trace = LaunchTrace
        trace.mark("SyncLaunchTaskMain run start")
        // PrivacyDialog.init() runs here, ahead of every later step that calls
        // PrivacyDialog.isAgreed().
        initPrivacy()
        // When enabled, HttpDnsResolver.start() runs before initHttp installs the DNS that calls
        // HttpDnsResolver.lookup.
        initGslb()
        initService()
        initBasicConfig()
        initNoop()
        initEnv()
        initDebugLog()
        initSlog()
        initRichText()
        initHttp()
        initCommonResource()
        initAppConfig()
        initHome()
        initRevenue()
        initChat()
        trace.mark("SyncLaunchTaskMain run end")
    }

    @DebugLog
    private fun initEnv() {
        ServiceLocator.find(IPersonalService::class.java)?.addUrlProvider()
        EnvManager.setup()
        LaunchTrace.mark("initEnv end")
    }


    private fun initHttp() {
        ServiceLocator.also {
            // Throws if no IHttpService is registered, unlike the optional lookups elsewhere in
            // this class.
            val httpService = it.find(IHttpService::class.java)!!
            val config = httpService.config()
            // 整个app走这里，保证了OkHttp的请求都会走这个dns lookup
            config
                .hostnameVerifier(hostnameVerifier)
                .connectTimeOut(10L * 1000L)
                .addRequestInterceptor(object : IRequestInterceptor {
                    // Runs for each request. When replaceDomain() returns first == true, the URL
                    // is replaced by the second value, or by an empty string if that is null.
                    // Otherwise the URL is kept.
                    override fun intercept(iRequest: IRequest<*>): Boolean {
                        val url = iRequest.getUrl()
                        if (url != null) {
                            val replace: Pair<Boolean, String?> = url.replaceDomain()
                            if (replace.first) {
                                iRequest.setUrl(replace.second ?: "")
                                Logger.info(
                                    TAG,
                                    "replace：url: $url, newUrl: ${replace.second}"
                                )
                            }
                        }
                        // Throws if ICommonHeader is not registered, so each intercepted request
                        // depends on it being present.
                        iRequest.addHeaders(ServiceLocator.find(ICommonHeader::class.java)!!.getCommonHeader())
                        Logger.info(
                            TAG,
                            "addHeaders intercept url:${iRequest.getUrl()} headers:${iRequest.getHeaders()}"
                        )

                        return true
                    }
                })
                .reportMatrixReturnCode(50612)
                .dns(buildDns())
                .apply()
            // buildDns() is called a second time, so the short-video service gets its own IDns
            // instance with the same consent-based choice.
            it.find(IShortVideo::class.java)?.setDns(buildDns())
        }

        // The response cache is installed through TaskRunner rather than inline. The second lambda
        // receives the failure and logs it.
        TaskRunner.execute({
            val context: Context = DrawableUtil.appContext!!
            val httpCacheDir = File(context.cacheDir, "http")
            // 64 * 1024 * 1024 = 67108864 bytes. It is computed as an Int and then widened, which
            // fits because it is below Int.MAX_VALUE.
            val httpCacheSize = (64 * 1024 * 1024).toLong() // 64 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize)
        }, {
            Logger.error(AsyncLaunchTaskMain.TAG, "HTTP response cache installation failed:$it")
        })
        LaunchTrace.mark("initHttp end")
    }

    private fun initAppConfig() {
        AppConfigManager.init()
        NetUtil.init(DrawableUtil.appContext!!)
        // Runs after AppConfigManager.init() and NetUtil.init(); it reads PREF_MONITOR_CONFIG
        // through AppConfigV2.
        initPerfMonitor()
        AppConfigLoader.init()
        LaunchTrace.mark("initAppConfig end")
    }

    private fun initGslb() {
        // Both consent and the USE_GSLB_SWITCH flag must be on; otherwise neither the resolver nor
        // the RPC lookup instance is started here.
        if (PrivacyDialog.isAgreed() && AppConfigV2
                .isOn(AppConfigKey.USE_GSLB_SWITCH)
        ) {
            HttpDnsResolver.start()
            ServiceLocator.find(IRPCService::class.java)?.initGSLBInstance()
        }
    }

    private fun initChat() {
        // Group chat is left uninitialised without consent; the early return also skips the
        // service lookup.
        if (!PrivacyDialog.isAgreed()) {
            Logger.info(TAG, "initChat not agree privacy")
            return
        }
        ServiceLocator.find(IIMChatService::class.java)?.initGroupChat()
    }

    @DebugLog
    private fun initDebugLog() {
        // Both loggers take the same runtime debug flag.
        DebugLogger.init(AppRuntime.isDebug)
        MonitorLogger.init(AppRuntime.isDebug)
    }

    @DebugLog
    private fun initPrivacy() {
        PrivacyDialog.init()
        // Passes the current consent and foreground state, plus a constant true.
        CurrencyOrPropsUpdateMessage.update(
            PrivacyDialog.isAgreed(),
            ActivityTracker.isForeground,
            true
        )
        LaunchTrace.mark("initPrivacyAgree end")
    }

    @DebugLog
    private fun initRevenue() {
        ServiceLocator.also {
            it.find(IPayUIService::class.java)?.init()
            it.find(IGiftUIService::class.java)?.init()
            it.find(IVipUIService::class.java)?.init()
            // The two revenue config values are read and logged before
            // IRevenueConfigService.init() runs, so the log shows their state before init.
            val serverConfig = it.find(IRevenueConfigService::class.java)?.serverConfig
            val allFilterServerName =
                it.find(IRevenueConfigService::class.java)?.allRevenueSrvName
            Logger.info(
                AsyncLaunchTaskMain.TAG,
                "serverConfig:$serverConfig,allFilterServerName:$allFilterServerName"
            )
            it.find(IRevenueConfigService::class.java)?.init()
        }
        LaunchTrace.mark("initRevenue end")
    }

    /**
     * init basic config for log, performance...
     */
    @DebugLog
    private fun initBasicConfig() {
        // Tracker setup and the trace mark are skipped when appContext is null, but the channel
        // below is set in either case.
        DrawableUtil.appContext?.let {
            ActivityTracker.let { tracker ->
                tracker.setAppName(it, appName)
                tracker.setLogDir(it, logDir)
                tracker.attach(it)
            }
            LaunchTrace.mark("initBasicConfig end")
        }

        // 业务通用信息
        ActivityTracker.setChannel("demoapp")
    }

    private fun initPerfMonitor() {
        val perfMonitor =
            AppConfigV2.get(AppConfigKey.PREF_MONITOR_CONFIG, PerfMonitorConfig::class.java)
        // A missing config (null) or a monitorSwitch that is not true leaves performance
        // monitoring and the RPC scene monitor off.
        if (perfMonitor?.monitorSwitch == true) {
            PerfMonitor.start(
                DrawableUtil.appContext!! as Application,
                if (AppRuntime.isDebug) IPerfMonitor.MonitorMode.DEBUG else IPerfMonitor.MonitorMode.RELEASE
            ) { pref_scene, t_count ->
                val property = Property();
                property.putString(
                    "pref_scene",
                    pref_scene.alias().toString()
                );
                // The count is sent as a plain number string, e.g. 3 becomes "3".
                property.putString(
                    "t_count",
                    "$t_count"
                );
                // The event is silently dropped when no IHiido is registered.
                ServiceLocator.find(IHiido::class.java)?.sendEvent(
                    "4444",
                    "0001",
                    property
                )
            }

            // The RPC scene monitor is given three scenes before install, and install also needs
            // appContext as an Application.
            GirGirRpcSceneMonitor().also {
                it.scenes.apply {
                    addAll(
                        listOf(
                            PerfMonitorScene.SCENE_1V1,
                            PerfMonitorScene.SCENE_HOME,
                            PerfMonitorScene.SCENE_IM,
                        )
                    )
                }
            }.install(DrawableUtil.appContext!! as Application)
        }
    }

    @DebugLog
    private fun initService(): Boolean {
        // Without consent, RPC services are not initialised and the "initService end" mark is not
        // written.
        if (!PrivacyDialog.isAgreed()) {
            Logger.info(TAG, "initService not agree privacy")
            return false
        }
        ServiceLocator.find(IRPCService::class.java)?.initService()
        LaunchTrace.mark("initService end")
        return false
    }

    @DebugLog
    override fun isRunOnMainThread(): Boolean {
        return true
    }

    private fun buildDns(): IDns{
        return object : IDns {
            /**
             * Consent is checked on every lookup, so a later change of consent switches the
             * resolver for subsequent requests. A null hostname is passed to Dns.SYSTEM as an
             * empty string.
             */
            override fun lookup(hostname: String?): MutableList<InetAddress>? {
                Logger.info(TAG, "lookup $hostname "+ PrivacyDialog.isAgreed())
                return if(PrivacyDialog.isAgreed()){
                    HttpDnsResolver.lookup(hostname)
                }else{
                    Dns.SYSTEM.lookup(hostname?:"")
                }
            }
        }
    }

    @DebugLog
    private fun initNoop() {
    }

    private fun initCommonResource() {
        DomainManager.init()
    }

    private fun initSlog() {
        SLog.bind(object : SLogBinder {
            // One SimpleLoggerFactory is created with the binder, and the same instance is
            // returned on every call.
            private val loggerFactory = SimpleLoggerFactory()
            override fun getILoggerFactory(): SimpleLoggerFactory {
                return loggerFactory
            }
        })
    }

    private fun initHome() {
        // Skipped when no IHomeService is registered.
        ServiceLocator.find(IHomeService::class.java)?.initConfig()
    }

     private fun initRichText() {
        // Runs before initHttp; it is skipped when no IRichTextService is registered.
        ServiceLocator.find(IRichTextService::class.java)?.init()
     }
}
