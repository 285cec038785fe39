package com.duowan.appupdatelib

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import app.config.UrlConfig
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.service.ICommonHeader
import service.ServiceLocator
import java.util.Locale

/**
 * The values an update check starts from, read by app.update.UpdateConfig (its field names do not
 * say what each value is; UpdateHelper's do, noted on each getter). Flavor, dir and from can be set.
 */
class ufdc5_2 private constructor() {
    companion object ﺛ {
        @Volatile
        private var flavor = ""
        @Volatile
        private var dir = ""
        @Volatile
        private var from = ""

        private val context: Context get() = AppContext.context()

        /** appId: the app at the update server. */
        fun 卵(): String = UrlConfig.APP_NAME

        /** sourceVersion: the installed version name. */
        fun ﾴ(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

        /** hdid: the device id. */
        fun ﯠ(): String = ServiceLocator.getService(IHiido::class.java)?.getHdid().orEmpty()

        /** yyno: no account number is known to the update check. */
        fun ﺛ(): String = ""

        /** uid: no user id is known to the update check. */
        fun ﻸ(): String = ""

        /** Whether a silent download waits for Wi-Fi (UpdateHelper's silentInstall). */
        fun ﶖ(): Boolean = true

        /** channel: the app's release channel. */
        fun ﴦ(): String = ActivityTracker.channel

        /** ispType: the mobile network's operator code. */
        fun ﷶ(): String =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator.orEmpty()

        /** netType: the active network's type name. */
        fun ﾈ(): String =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.typeName.orEmpty()

        /** osVersion. */
        fun ﰀ(): String = Build.VERSION.RELEASE.orEmpty()

        /** country. */
        fun ﴯ(): String = Locale.getDefault().country

        /** Whether a verified APK already on disk is installed at once (UpdateHelper's enabled), not offered. */
        fun 易(): Boolean = false

        fun 句(): String = flavor

        fun ￗ(flavor: String) {
            this.flavor = flavor
        }

        /** model: the device model. */
        fun 虜(): String = Build.MODEL.orEmpty()

        fun 器(): String = from

        fun ﾦ(from: String) {
            this.from = from
        }

        /** Extra request params: the headers every app request carries. */
        fun 泌(): Map<String, String>? = ServiceLocator.getService(ICommonHeader::class.java)?.getCommonHeader()

        /** The download folder's name; empty means the app's package name. */
        fun ﶻ(): String = dir

        fun ﱜ(dir: String) {
            this.dir = dir
        }
    }
}
