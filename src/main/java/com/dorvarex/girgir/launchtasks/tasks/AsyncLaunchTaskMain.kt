/*
 * Runs a batch of startup initialisations as one AnchorTask named by TAG. run calls them in a
 * fixed order: crash reporting, crash rescue, media service, the privacy-gated live SDK step, task
 * center, version info and calendar, and then installs a Sly subscription interceptor. Services
 * are fetched from ServiceLocator with safe calls, so a step whose service is not registered is
 * skipped rather than failing. Two steps read PrivacyDialog.isPrivacyAgreed and do less when it is
 * false.
 */
package com.dorvarex.girgir.launchtasks.tasks

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.hugo.DebugLog
import com.dorvarex.girgir.framework.protect.JavaCrashRescue
import com.dorvarex.girgir.framework.protect.RescueReceiver
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.ApkAbiHelper
import com.dorvarex.girgir.framework.util.VersionInfoHelper
import com.dorvarex.girgir.framework.util.calendarUtil.CalendarUtil
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.hiido.api.ReportCodeURI
import com.dorvarex.girgir.launchtasks.AnchorTask
import com.dorvarex.girgir.login.privacy.dialog.PrivacyDialog
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.dorvarex.girgir.taskcenter.api.ItaskCenter
import com.dorvarex.girgir.webview.api.IWebViewService
import com.norvino.feedback.IFeedback
import com.norvino.feedback.IHprofDump
import com.yy.hiidostatis.defs.obj.Property
import com.yy.sdk.crashreport.CrashReport
import log.Logger
import service.ServiceLocator
import tv.athena.core.sly.Sly
import tv.athena.crash.api.ICrashCallback
import tv.athena.crash.api.ICrashService
import tv.athena.util.uf973_2
import tv.athena.util.ufc9a_2
import tv.athena.util.ufed4

class AsyncLaunchTaskMain : AnchorTask(TAG) {
    companion object {
        val TAG = "AsyncLaunchMainTask"
    }

    override fun priority(): Int {
        return 6
    }

    override fun run() {
        // Crash reporting and crash rescue are set up first, before any other service this task
        // initialises.
        initCrashService()
        initCrashRescue()
        initMediaService()
        initLiveSdk()
        initTaskCenter()
        initEnv()
        initCalendar()
        Sly.滑.ﶻ(object : Sly.SubscribeInterceptor {
            // Never blocks a subscription
            override fun interceptor(observer: Any): Boolean {
                if (observer is Fragment || observer is Activity || observer is View) {
                    "interceptor:$observer"
                }
                return false
            }
        })
    }

    fun initTaskCenter() {
        Logger.info(TAG, "initTaskCenter")
        // With no registered ItaskCenter, only the log line above takes effect.
        ServiceLocator.getService(ItaskCenter::class.java)?.init()
    }

    fun initCrashService() {
        // Collects fixed version strings and a few runtime values into one map. The map is always
        // logged, and it is handed to the crash service as extra info only when ICrashService is
        // registered.
        val config = HashMap<String, String>()
        config["lang"] = uf973_2.卵()
        config["build"] = "20230210-149-r52ad1a9764bee527ea5451f3a37d9ef2622bcb6b"
        config["branch"] = "3.17.0"
        config["architecture_version"] = "2.5.8"
        config["push_sdk_version"] = "5.0.3"
        config["yyservicesdk_version"] = "3.7.0"
        config["c4_version"] = "1.0.11"
        config["signal_sdk_version"] = "1.0.30"
        config["cimsdk_version"] = "2.2.6"
        config["athliveroomsdkversion"] = "2.2.1061.71"
        config["turnover_version"] = "0.1.9"
        config["architecture_auth_home_version"] = "2.12.3.5-cn"
        config["app_version"] = "3.17.0"
        config["hummer_version"] = "2.22.5"
        config["yyloginlitesdk_cn_version"] = "3.6.6.8.3-cn"
        config["riskcontrol_version"] = "2.0.11.13"
        config["rpcservice_version"] = "1.0.1"
        config["hydrasdk_version"] = "2.1.5"
        config["yyservicesdk_version"] = "3.7.0"
        config["apk_abi"] = ApkAbiHelper.getApkAbi()
        config["code"] = VersionInfoHelper.getVersionCode(ActivityTracker.getContext())
        // Max heap in MiB, using truncating integer division; for example, 536870912 bytes gives
        // 512.
        config["heap"] = (Runtime.getRuntime().maxMemory() / 1024 / 1024).toString()
        Logger.info(TAG, "version config:$config")
        ServiceLocator.getService(ICrashService::class.java)?.config()?.addExtInfo(config)

        // This uses let rather than ?.let, so setGUid still runs when IHiido is missing or returns
        // a null hdid, and the elvis operator replaces that null with an empty string.
        ServiceLocator.getService(IHiido::class.java)?.getHdid().let {
            ServiceLocator.getService(ICrashService::class.java)?.config()?.setGUid(it ?: "")
        }

        val crashReportBuilder = CrashReport.CrashReportBuilder()
                .setCrashUrl("https://crash-reporting.example/crash/reporting")
                .setAnrUrl("https://crash-reporting.example/anr/reporting")
                .setFeedbackUrl("https://crash-reporting.example/feedback/reporting")
                .setDauUrl("https://crash-reporting.example/dau/reporting")

        ServiceLocator.getService(IHprofDump::class.java).apply {
            "IHprofBiz $this"
            // Passes two lambdas: one reads the hprof dump config from AppConfigV2, and the other
            // describes the current screen, for example "MainActivity:background" while the app is
            // in the background.
            this?.init(ActivityTracker.getContext(), { AppConfigV2.getString(AppConfigKey.HPROF_DUMP_CONFIG) }, {
                "${ActivityTracker.getCurrentActivityName()}:${if (ActivityTracker.isBackground()) "background" else "foreground"}"
            })
        }

        // The crash hooks look up their services again when the callback fires rather than
        // capturing them here.
        ServiceLocator.getService(ICrashService::class.java)?.config()?.setCrashCallback(object : ICrashCallback {
            override fun afterCrashCallback(crashInfo: String?, isFinished: Boolean, extraInfo1: String?, extraInfo2: String?, extraInfo3: String?) {
                // A heap dump is started, with crashInfo, only when the crash is reported with
                // isFinished false.
                if (!isFinished) {
                    ServiceLocator.getService(IHprofDump::class.java)?.startDump(
                        ActivityTracker.getContext(), crashInfo
                    )
                }
            }

            override fun crashCallback(crashInfo: String?, isFinished: Boolean, extraInfo1: String?, extraInfo2: String?, extraInfo3: String?) {
            }

            override fun preCrashCallback(isFinished: Boolean, crashInfo: String?, extraInfo1: String?, extraInfo2: String?) {
                // Before a crash is handled, asks the web view service for its x5 crash info;
                // nothing here uses the result.
                ServiceLocator.getService(IWebViewService::class.java)?.x5CrashInfo()
            }

        })
    }


    fun initRescueReceiver() {
        RescueReceiver.register(ufc9a_2.ﶻ(), "youai", ufc9a_2.ﴯ, ufed4.ﴯ(ufc9a_2.ﶻ()).ﴦ())
    }

    fun initMediaService() {
        ServiceLocator.getService(IMediaService::class.java)?.init()
        com.dorvarex.girgir.framework.util.StartupTracer.trace("initMediaSerivce end")
    }

    fun initLiveSdk() {
        // Without privacy consent this returns early; with consent, the only work done here is the
        // startup trace.
        if (!PrivacyDialog.isPrivacyAgreed) {
            Logger.info(TAG, "initLogin not agree privacy")
            return
        }
        com.dorvarex.girgir.framework.util.StartupTracer.trace("initLiveSDK end")
    }


    fun initCrashRescue() {
        // Crash rescue is initialised whatever the privacy state. The first lambda sends each
        // rescue message as a crash_rescue property in a Hiido event, and the second forwards it
        // to feedback under CRASH_RESCUE.
        JavaCrashRescue.init({
            Property().apply { putString("crash_rescue", it) }.let {
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("4444", "0001", it)
            }
        }, { ServiceLocator.getService(IFeedback::class.java)?.feedbackException(ReportCodeURI.CRASH_RESCUE, "0", it) })

        // Only the rescue receiver registration waits for privacy consent.
        if (!PrivacyDialog.isPrivacyAgreed) {
            Logger.info(TAG, "JavaCrashRescue not agree privacy")
            return
        }
        initRescueReceiver()
    }

    @DebugLog
    fun initEnv() {
        // Loads local version info before the trace marks the end of this step.
        VersionInfoHelper.initLocalVersionInfo()
        com.dorvarex.girgir.framework.util.StartupTracer.trace("initEnv initLocalVersionInfo end")
    }

    fun initCalendar() {
        CalendarUtil.init("有爱")
    }
}
