/*
 * Drives the app's update check, download, verification and install against the local
 * UpdateServer. setUp points UrlUtils at the server's address, launches the activity, reports
 * version 3.17.0 and clears InstallApk.installed. Each test then starts a check, through
 * IUpdateService or through an UpdateHelper built from UpdateConfig, and answers the dialogs.
 * Background work is awaited by waitUntil, which sleeps and idles the main looper until a
 * condition holds or ten seconds pass. Outcomes are read from dialogs, toasts, files in the
 * download folder, the server's request log and the recorded installs.
 */
package com.dorvarex.girgir.update

import android.app.Activity
import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.update.UpdateConfig
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.update.api.IUpdateService
import com.duowan.appupdatelib.UpdateHelper
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.defaultimp.ufc0c_2
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.listener.IInstallListener
import com.duowan.appupdatelib.utils.FileUtils
import com.duowan.appupdatelib.utils.InstallApk
import com.duowan.appupdatelib.utils.UrlUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import service.ServiceLocator
import updateserver.UpdateServer
import java.io.File
import java.net.URL

/** App update: the app at 3.17.0 asks the update server stand-in, whose newest release is 3.18.0. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var activity: Activity
    /**
     * Re-read on each use, so any change a test makes to the newest release's fields is what the
     * next check sees.
     */
    private val latest get() = UpdateServer.releases.last()

    @Before
    fun setUp() {
        // Set before the activity launches so the app's update requests go to the address that
        // start returns.
        System.setProperty(UrlUtils.SERVER_PROPERTY, UpdateServer.start())
        activity = StartTest.launch()
        // The app reports 3.17.0, one release behind the newest.
        appVersion("3.17.0")
        // Cleared so that single() in each test only sees that test's install.
        InstallApk.installed.clear()
    }

    @Test
    fun loginPageCheckOffersTheNewVersion() {
        ServiceLocator.getService(IUpdateService::class.java)!!.updateOnLoginPage(activity)
        val dialog = awaitDialog()
        // The title carries the new version number, and the message is the release's content text.
        assertEquals("发现新版本 3.18.0", shadowOf(dialog).title)
        assertEquals(latest.content, shadowOf(dialog).message)
    }

    @Test
    fun updateNowDownloadsChecksAndInstallsTheNewApk() {
        ServiceLocator.getService(IUpdateService::class.java)!!.updateOnLoginPage(activity)
        // The positive button starts the update.
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        waitUntil { InstallApk.installed.isNotEmpty() }
        assertArrayEquals(latest.apk, InstallApk.installed.single().readBytes())
        // The request log shows the full apk was fetched.
        assertTrue("/apk/3.18.0.apk" in UpdateServer.requests)
    }

    @Test
    fun listenersHearProgressAndResultsAndOldApksGo() {
        // An older apk in the download folder, expected to be deleted once the update is
        // installed.
        val old = file("3.16.0.apk").apply { writeText("old") }
        val events = mutableListOf<String>()
        // Delegation to ufc0c_2() covers every listener method not overridden here. onCompleted is
        // overridden, so it passes the call on to a new ufc0c_2() itself.
        val config = UpdateConfig(activity).withDownloadListener(object : IFileDownloadListener by ufc0c_2() {
            override fun onProgress(progress: Long, total: Long) {
                events += "progress $progress/$total"
            }

            override fun onCompleted(file: File, updateEntity: UpdateEntity) {
                events += "completed ${file.name}"
                ufc0c_2().onCompleted(file, updateEntity)
            }
        }).withInstallListener(object : IInstallListener {
            override fun onInstallResult(apk: File, success: Boolean) {
                events += "installed ${apk.name} $success"
            }
        })
        check(1, config)
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        waitUntil { events.any { it.startsWith("installed") } }
        val size = latest.apk.size
        // Expects one progress call covering the whole apk (size of size), then completion, then a
        // successful install of that same file, in that order.
        assertEquals(listOf("progress $size/$size", "completed 3.18.0.apk", "installed 3.18.0.apk true"), events)
        assertFalse(old.exists())
    }

    @Test
    fun automaticCheckOffersOptionalForcedAndSilentUpdatesAsEachAsks() {
        // An automatic check on an optional release: the dialog can be cancelled.
        check(0)
        assertTrue(shadowOf(awaitDialog()).isCancelable)

        // A forced release: the dialog cannot be cancelled, and its negative button is not shown.
        latest.force = true
        check(0)
        val forced = awaitDialog()
        assertFalse(shadowOf(forced).isCancelable)
        assertFalse(forced.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)

        // Clears the recorded dialogs, so getLatestAlertDialog returns null unless the silent
        // check shows a new one.
        ShadowAlertDialog.reset()
        latest.force = false
        latest.silent = true
        check(0)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun withoutUpdateOnlyAManualCheckSaysSo() {
        // Already at the newest version: the automatic check shows nothing, and only the manual
        // one answers with a message.
        appVersion("3.18.0")
        check(0)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        check(1)
        assertEquals("当前已是最新版本", shadowOf(awaitDialog()).message)
    }

    @Test
    fun aDownloadedApkWithTheRightMd5IsInstalledWithoutADownload() {
        // Its bytes match the release, so its MD5 check passes and the app asks to install it
        // instead of downloading.
        file("3.18.0.apk").writeBytes(latest.apk)
        check(0)
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "新版本已下载完成，是否安装？" }
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        assertArrayEquals(latest.apk, InstallApk.installed.single().readBytes())
        assertFalse(UpdateServer.requests.any { it.startsWith("/apk/") })
    }

    @Test
    fun aMatchingPatchIsMergedAndAWrongOneLeadsToTheFullApk() {
        // The current apk and the server's 3.17.0 to 3.18.0 patch are placed in the download
        // folder before the check.
        file("3.17.0.apk").writeBytes(UpdateServer.releases.first().apk)
        file("3.17.0-3.18.0.patch").writeBytes(URL("${UpdateServer.url}/patch/3.17.0-3.18.0.patch").readBytes())
        check(0)
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        waitUntil { InstallApk.installed.isNotEmpty() }
        assertArrayEquals(latest.apk, InstallApk.installed.single().readBytes())
        // After merging, only the new apk remains: the old apk and the patch are gone from the
        // folder, and no full apk was requested.
        assertEquals(listOf("3.18.0.apk"), file("").list()!!.toList())
        assertFalse(UpdateServer.requests.any { it.startsWith("/apk/") })

        // Second round: installs are reset, the merged apk is removed so it is not reused as an
        // already downloaded copy, and the old apk is put back because the first round deleted it.
        InstallApk.installed.clear()
        file("3.18.0.apk").delete()
        file("3.17.0.apk").writeBytes(UpdateServer.releases.first().apk)
        // A patch with the wrong content: this time the full apk is downloaded and installed.
        file("3.17.0-3.18.0.patch").writeText("not the patch")
        check(0)
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        waitUntil { InstallApk.installed.isNotEmpty() }
        assertArrayEquals(latest.apk, InstallApk.installed.single().readBytes())
        assertTrue("/apk/3.18.0.apk" in UpdateServer.requests)
    }

    @Test
    fun aSilentDownloadWaitsForWifi() {
        latest.silent = true
        check(0)
        // About 20 idles of 10 ms each without Wi-Fi; no apk download may start in that time.
        repeat(20) { idle() }
        assertFalse(UpdateServer.requests.any { it.startsWith("/apk/") })

        // Makes the active network a connected Wi-Fi network.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        check(0)
        waitUntil { InstallApk.installed.isNotEmpty() }
        // Exactly one apk request is made, after Wi-Fi came up.
        assertEquals(listOf("/apk/3.18.0.apk"), UpdateServer.requests.filter { it.startsWith("/apk/") })
    }

    @Test
    fun aDownloadWithTheWrongMd5IsRefused() {
        latest.md5 = "0".repeat(32)
        check(0)
        click(awaitDialog(), AlertDialog.BUTTON_POSITIVE)
        // Waits for the toast; the rejected file must not be kept, and nothing is installed.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast())
        assertFalse(file("3.18.0.apk").exists())
        assertTrue(InstallApk.installed.isEmpty())
    }

    private fun appVersion(ver: String) {
        // Changes the versionName that the package manager reports for this app, which decides
        // whether a newer release is offered.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).versionName = ver
    }

    /**
     * A path inside the app's download folder; an empty name gives the folder itself.
     */
    private fun file(name: String) = FileUtils.getFile(activity.packageName, name)

    /** Runs a check as the app's UpdateConfig sets it up (0 automatic, 1 manual) and waits for its answer. */
    private fun check(type: Int, config: UpdateConfig = UpdateConfig(activity)): UpdateHelper =
        config.build().also { helper ->
            helper.checkForUpdate(type)
            // Returns only once the helper's checking flag is cleared.
            waitUntil { !helper.checking }
        }

    private fun awaitDialog(): AlertDialog {
        // Waits until the most recently created dialog is showing, then returns it.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idles once so the work posted by the click runs.
        idle()
    }

    private fun idle() {
        // The short sleep lets background threads progress before the main looper's queued tasks
        // are run.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitUntil(done: () -> Boolean) {
        // Ten-second limit; past it the assertion fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
        }
    }
}
