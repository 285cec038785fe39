/*
 * Drives an app update. checkForUpdate sends a request built from the configuration to the
 * checker, which calls back findNewVersion or noNewVersion to show a dialog or start a silent
 * download. downloadApk hashes files on a worker thread: a complete target APK is installed or
 * offered at once, a matching source APK plus diff is merged by PatchMergeTask, and otherwise the
 * target is deleted and downloaded again. UI, receiver and downloader work is posted to one
 * main-thread handler, whose order keeps each step in sequence. The checking flag and
 * DownloadService stop overlapping checks and downloads.
 */
package com.duowan.appupdatelib

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.duowan.appupdatelib.bean.RequestEntity
import com.duowan.appupdatelib.bean.UpdateEntity
import com.duowan.appupdatelib.defaultimp.DefaultCheckUtils
import com.duowan.appupdatelib.defaultimp.DefaultDownloader
import com.duowan.appupdatelib.defaultimp.DownloadService
import com.duowan.appupdatelib.defaultimp.FileDownloadListenerFileter
import com.duowan.appupdatelib.http.dns.GslbDns
import com.duowan.appupdatelib.listener.ICheckListener
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.listener.INetWorkService
import com.duowan.appupdatelib.listener.IUpdateChecker
import com.duowan.appupdatelib.listener.IUpdateDialog
import com.duowan.appupdatelib.listener.IUpdateDownloader
import com.duowan.appupdatelib.listener.IUpdateHelper
import com.duowan.appupdatelib.utils.FileUtils
import com.duowan.appupdatelib.utils.InstallApk
import com.duowan.appupdatelib.utils.MD5Utils
import com.duowan.appupdatelib.utils.ReportUtils
import com.duowan.appupdatelib.utils.ThreadPoolUtils
import com.duowan.appupdatelib.utils.UpdateEntityParser
import com.duowan.appupdatelib.utils.UpdatePref
import com.duowan.appupdatelib.utils.UrlUtils
import com.yy.hiidostatis.api.StatisContent
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.JvmField
import kotlin.jvm.Volatile

class UpdateHelper(builder: app.update.UpdateConfig) : IUpdateHelper {

    /**
     * Type passed to the last checkForUpdate. 0 takes the force, auto-dialog or silent-download
     * path; any other value shows the manual dialog. Only 1 shows the "no update" and "is
     * downloading" dialogs.
     */
    private var checkType = 0
    @JvmField
    var checking = false
    private var appId = ""
    private var sourceVersion = ""
    private var hdid = ""
    private var yyno = ""
    private var channel = ""
    private var ispType = ""
    private var netType = ""
    private var osVersion = ""
    private var appKey = "APP_KEY_PLACEHOLDER"
    private var uid = ""
    private var country = ""
    private var flavor = ""
    private var packageName = ""
    /**
     * Taken from builder.silent. When true, an already complete APK is installed directly; when
     * false, the dialog prompts about the existing file.
     */
    @Volatile
    private var enabled = true

    /**
     * Every UI step, file delete, merge start and download start is posted here, so these run in
     * posting order on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var model = ""
    private var from = ""

    /**
     * Weak, so the helper does not keep the builder's context alive; getContext may return null
     * once it is collected.
     */
    private var contextRef: WeakReference<Context>? = null
    private var fileDownloadListener: IFileDownloadListener
    private var networkService: INetWorkService? = null
    private var updateDialog: IUpdateDialog? = null
    private var updateDownloader: IUpdateDownloader? = null
    private var updateChecker: IUpdateChecker? = null

    private var silentInstall = false
    private var checkListener: ICheckListener? = null
    private var paramsMap: Map<String, String>? = null
    /**
     * Application context from AppContext, used to register the patch receiver, start the patch
     * service and query connectivity.
     */
    private var appContext: Context

    init {
        Log.Default.i(TAG, "UpdateHelper constructor start...")
        contextRef = WeakReference(builder.context)
        appId = builder.versionName
        sourceVersion = builder.fileName
        hdid = builder.downloadUrl
        yyno = builder.savePath
        channel = builder.appName
        ispType = builder.title
        netType = builder.content
        osVersion = builder.installDir
        uid = builder.packageName
        // packageName is passed to FileUtils.getFile for every APK and diff path and saved to
        // UpdatePref on each check; it falls back to the context's package name when builder.dir
        // is empty.
        packageName = builder.dir
        if (TextUtils.isEmpty(builder.dir) && builder.context != null) {
            packageName = builder.context!!.packageName
        }
        //下载回调监听
        fileDownloadListener = builder.downloadListener
        //网络框架
        networkService = builder.networkService
        //对话框
        updateDialog = builder.updateDialog
        //下载
        updateDownloader = DefaultDownloader()
        //版本检查
        updateChecker = DefaultCheckUtils()

        country = builder.channel
        silentInstall = builder.force
        checkListener = builder.checkListener
        enabled = builder.silent
        flavor = builder.flavor
        model = builder.sign
        from = builder.from
        paramsMap = builder.params
        appContext = AppContext.context()

        GslbDns.getInstance().init(appContext)

        // Registers the builder's install listener so install events reach the caller.
        InstallListenerHolder.Default.installChannelListener(builder.installListener)
        Log.Default.i(TAG, "UpdateHelper constructor end")
    }

    /**
     * 检测是否需要更新
     *
     * @param type 检测类型（自动V.S.手动）
     */
    override fun checkForUpdate(type: Int) {
        Log.Default.i(TAG, "check")
        // The request is rebuilt on every call from the fields set in init.
        val url = UrlUtils.getCheckUrl(appId)
        val entity = RequestEntity()
        entity.appid = appId
        entity.sourceVersion = sourceVersion
        entity.hdid = hdid
        entity.yyno = yyno
        entity.channel = channel
        entity.ispType = ispType
        entity.netType = netType
        entity.osVersion = osVersion
        entity.appKey = appKey
        entity.manual = type
        entity.uid = uid
        entity.country = country
        entity.flavor = flavor
        entity.model = model
        entity.from = from
        entity.paramsMap = paramsMap

        // Recorded before the busy check, so handleDownloadingState picks its dialog from this
        // call's type.
        checkType = type
        // Returns early while a check is pending or a download runs; a manual check also shows the
        // "is downloading" dialog.
        if (handleDownloadingState()) return
        // With missing required parameters this only logs and skips beforeCheck; the check itself
        // still goes ahead.
        onBeforeCheck()
        UpdatePref.instance().setPackageName(packageName)
        // The helper passes itself as callback target, so the checker's result comes back through
        // findNewVersion or noNewVersion.
        updateChecker?.checkVersion(url, entity, this)
        checking = true
    }

    /**
     * 发现新版本，按检测类型弹窗或静默下载
     */
    override fun findNewVersion(updateEntity: UpdateEntity, updateHelper: IUpdateHelper) {
        checking = false
        // A forced update cancels a running download unless UpdatePref says to keep it.
        cancelDownloadIfForce(updateEntity)
        UpdatePref.instance().saveUpdateEntity(updateEntity)
        // Throws if the builder gave no network service.
        updateEntity.setNetworkService(networkService!!)
        if (checkType == 0) {
            if (updateEntity.isForce) {//版本强制更新,无视静默更新
                updateDialog?.showForceDialog(updateEntity, updateHelper)
            } else {
                if (!updateEntity.isSilentDownload) {    //弹自动升级
                    updateDialog?.showAutoUpdateDialog(updateEntity, updateHelper)
                } else {
                    // silentInstall, taken from builder.force, fills the wifi-only argument, so
                    // when it is true the download is skipped off Wi-Fi.
                    startDownload(updateEntity, silentInstall)
                }

            }
        } else {
            updateDialog?.showManualUpdateDialog(updateEntity, updateHelper)
        }
    }

    /**
     * 检测无更新
     */
    override fun noNewVersion(updateHelper: IUpdateHelper) {
        checking = false
        if (checkType == 1) {
            updateDialog?.showNoUpdateDialog(updateHelper)
        }
    }

    /**
     * 回调检测接口方法
     */
    override fun onBeforeCheck() {
        if (hasEmptyParams()) {
            Log.Default.e(TAG, "检查版本更新的请求参数不全")
            return
        }
        checkListener?.beforeCheck()
    }

    private fun cancelDownloadIfForce(updateEntity: UpdateEntity) {
        val pref = UpdatePref.instance()
        // Both conditions must hold: UpdatePref does not ask to keep the download and the entity
        // is forced.
        if (!pref.shouldKeepDownload() && updateEntity.isForce) {
            updateDownloader?.cancelDownload()
        }
    }

    /**
     * Returns true while busy. redownloadApk also calls it, using checkType from the last check.
     */
    fun handleDownloadingState(): Boolean {
        //检查是否进行中
        if (checking || DownloadService.isDownloading()) {//检查或已经下载了
            if (checkType == 1) {
                updateDialog?.showIsDownloading(this)
            }
            return true
        }
        return false
    }

    /**
     * appId, appKey, sourceVersion and hdid must all be non-empty for beforeCheck to be called.
     */
    private fun hasEmptyParams(): Boolean {
        return TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(sourceVersion) || TextUtils.isEmpty(hdid)
    }

    override fun getNetworkService(): INetWorkService? {
        return networkService
    }

    /**
     * 开始下载
     *
     * @param updateEntity
     * @param isWifiOnly   是否wifi下下载
     * @param callback     静默安装回调
     */
    override fun startDownload(
        updateEntity: UpdateEntity,
        isWifiOnly: Boolean,
        callback: IUpdateHelper.InstallCallback?
    ) {
        downloadApk(updateEntity, isWifiOnly, callback)
    }

    /**
     * Also called by PatchResultReceiver after a failed merge, so it must work again on the same
     * entity.
     */
    internal fun downloadApk(
        updateEntity: UpdateEntity,
        isWifiOnly: Boolean,
        callback: IUpdateHelper.InstallCallback?
    ) {
        val sourceApkFilePath =
            FileUtils.getFile(packageName, updateEntity.sourceApkFileName).path
        val updateFile = FileUtils.getFile(packageName, updateEntity.targetApkFileName)
        Log.Default.i(TAG, "downloadApk exists download updateEntity = $updateEntity")
        // Upgrade type is reset to 0 (full download) before deciding; it is raised to 1 only when
        // a diff merge is chosen.
        updateEntity.setUpgradetype(0)
        UpdatePref.instance().setUpgradeType(0)
        // MD5 hashing of possibly large files runs on the pool, not the main thread.
        ThreadPoolUtils.execute(Runnable {
            // Example: target missing, source MD5 matches, diff MD5 does not, so the diff is
            // deleted and the target downloaded in full.
            if (isValidApkFile(updateFile, updateEntity)) {
                installWhenReady(updateFile, callback, updateEntity)
                return@Runnable
            }
            if (!TextUtils.isEmpty(sourceApkFilePath)) {
                val sourceApkFile = File(sourceApkFilePath)
                if (checkSourceFileValid(updateEntity, sourceApkFilePath, sourceApkFile)) {
                    val diffPatchFile =
                        FileUtils.getFile(getPackageName2(), updateEntity.diffPatchFileName)
                    if (checkDiffFileValid(diffPatchFile, updateEntity)) {
                        // Posted before applyPatchAsync's post, and the handler runs posts in
                        // order, so type 1 is saved before the merge task starts.
                        mainHandler.post {
                            updateEntity.setUpgradetype(1)
                            UpdatePref.instance().setUpgradeType(1)
                        }
                        applyPatchAsync(
                            updateFile,
                            updateEntity,
                            sourceApkFilePath,
                            diffPatchFile,
                            isWifiOnly,
                            callback
                        )
                        return@Runnable
                    }
                    // A diff that is missing or fails its MD5 check is deleted on the main thread
                    // before the full download.
                    scheduleApkDelete(diffPatchFile, updateEntity)
                }
            }
            // Reached when there is no valid source APK or diff file.
            redownloadApk(updateFile, isWifiOnly, updateEntity)
        })
    }

    private fun scheduleApkDelete(file: File, apkInfo: UpdateEntity) {
        mainHandler.post(ApkDeleteTask(apkInfo, file))
    }

    private fun applyPatchAsync(
        updateFile: File,
        updateEntity: UpdateEntity,
        sourceApkFilePath: String,
        diffPatchFile: File,
        isWifiOnly: Boolean,
        callback: IUpdateHelper.InstallCallback?
    ) {
        // The merge task runs on the main thread, where it registers its result receiver.
        mainHandler.post(PatchMergeTask(
            this,
            updateEntity,
            updateFile,
            sourceApkFilePath,
            diffPatchFile,
            isWifiOnly,
            callback
        ))
    }

    private fun installWhenReady(
        updateFile: File,
        callback: IUpdateHelper.InstallCallback?,
        updateEntity: UpdateEntity
    ) {
        mainHandler.post {
            Log.Default.i(TAG, "downloadApk exists isValid post ready return")
            // isEnabled (builder.silent) decides between installing at once and asking through the
            // dialog.
            if (isEnabled()) {
                InstallApk.installApp(updateFile, callback)
            } else {
                getUpdateDialog()?.fileExsitsPrompt(updateEntity, updateFile, false)
            }
        }
    }

    private fun redownloadApk(updateFile: File, isWifiOnly: Boolean, updateEntity: UpdateEntity) {
        mainHandler.post {
            Log.Default.w(TAG, "downloadApk exists is not Valid delete!")
            try {
                // Removes the incomplete or mismatched target so the download starts from an empty
                // file.
                updateFile.delete()
            } catch (e: Exception) {
                Log.Default.e(TAG, "Delete apk error.", e)
            }
            Log.Default.i(TAG, "start download file path = " + updateFile.absolutePath)
            // In wifi-only mode with no Wi-Fi connection, nothing is downloaded and no callback
            // fires.
            if (isWifiOnly && !isWifiConnected(getAppContext())) {
                return@post
            }
            // Checked again on the main thread, because a check or download may have started since
            // downloadApk ran.
            if (!handleDownloadingState()) {
                // The listener is wrapped in FileDownloadListenerFileter with the context and
                // entity before reaching the downloader.
                updateDownloader?.startDownload(
                    updateEntity, FileDownloadListenerFileter(
                        getAppContext(), updateEntity, getFileDownloadListener()
                    )
                )
            }
        }
    }

    private fun checkDiffFileValid(diffFile: File, updateEntity: UpdateEntity): Boolean {
        if (!diffFile.exists()) {
            Log.Default.i("FileUtils", "diffFile=$diffFile not exists")
            return false
        }
        var patchMd5: String = ""
        // If reading fails, the error is only logged and the comparison below decides validity.
        try {
            patchMd5 = MD5Utils.getFileMD5String(diffFile)
        } catch (e: IOException) {
            Log.Default.i("FileUtils", "GetFileMD5String error " + e.message)
        }

        // A null diffPatchMd5 is compared as an empty string; hex case is ignored.
        val valid = (updateEntity.diffPatchMd5 ?: "").equals(patchMd5, ignoreCase = true)
        Log.Default.i("FileUtils", "UpdateService.isValidUpdateFile, update = $diffFile, md5 same = $valid")
        if (!valid) {
            Log.Default.i(
                "FileUtils",
                "UpdateService.isValidUpdateFile, file = " + diffFile.path + ", length = " + diffFile.length() + ", info.md5 = " + updateEntity.diffPatchMd5 + ", file md5 = " + patchMd5
            )
            // A mismatch reports error code 505, the same code as the source and target checks.
            ReportUtils.reportErrorCode(505)
        }
        return valid
    }

    private fun checkSourceFileValid(
        updateEntity: UpdateEntity,
        sourceApkFilePath: String,
        sourceApkFile: File
    ): Boolean {
        if (!sourceApkFile.exists()) {
            Log.Default.i("FileUtils", "sourceFile=$sourceApkFile not exists")
            return false
        }
        var verMd5: String = ""
        try {
            verMd5 = MD5Utils.getFileMD5String(sourceApkFile)
        } catch (e: IOException) {
            Log.Default.i("FileUtils", "GetFileMD5String error " + e.message)
        }
        // The source APK must match sourceVerMd5, ignoring case, before a diff can be applied to
        // it.
        val sourceEqualToMd5 = updateEntity.sourceVerMd5.equals(verMd5, ignoreCase = true)
        Log.Default.i(
            "FileUtils", "UpdateService.isValidUpdateFile, update = $sourceApkFilePath, md5 same = $sourceEqualToMd5"
        )
        if (!sourceEqualToMd5) {
            Log.Default.i(
                "FileUtils",
                "UpdateService.isValidUpdateFile, file = " + sourceApkFilePath + ", length = " + sourceApkFile.length() + ", info.md5 = " + updateEntity.sourceVerMd5 + ", file md5 = " + verMd5
            )
            ReportUtils.reportErrorCode(505)
        }
        return sourceEqualToMd5
    }

    private fun isValidApkFile(updateFile: File, updateEntity: UpdateEntity): Boolean {//判断文件是否是完整的文件
        if (!updateFile.exists()) {
            Log.Default.i("FileUtils", "apkFile=$updateFile not exists")
            return false
        }
        val fileMd5: String = try {
            MD5Utils.getFileMD5String(updateFile)
        } catch (e: IOException) {
            Log.Default.i("FileUtils", "GetFileMD5String error " + e.message)
            ""
        }

        // Compared with the full APK's md5, ignoring case; a match means the file is complete and
        // needs no download.
        val equals = updateEntity.md5.equals(fileMd5, ignoreCase = true)
        Log.Default.i("FileUtils", "downloadApk, update = $updateFile, md5 same = $equals")
        if (!equals) {
            Log.Default.i(
                "FileUtils",
                "downloadApk, file = " + updateFile.path + ",length = " + updateFile.length() + ",info.md5 = " + updateEntity.md5 + ",file md5=" + fileMd5
            )
            ReportUtils.reportErrorCode(505)
        }
        return equals
    }

    override fun getContext(): Context? {
        return contextRef?.get()
    }

    override fun onAfterCheck() {
        checkListener?.afterCheck()
    }

    override fun parseJson(json: String): UpdateEntity? {
        return UpdateEntityParser.parse(json)
    }

    fun isWifiConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // True only when an active network exists, is connected and is of Wi-Fi type.
        return networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    internal fun reportMergeFailure(apkInfo: UpdateEntity, consumedTime: Long) {
        try {
            val statisContent = StatisContent()
            // consumedTime is the merge start time, so this logs elapsed ms; state 0 marks
            // failure, where the receiver's success report uses 1.
            statisContent.put("mergeconsume", System.currentTimeMillis() - consumedTime)
            statisContent.put("ruleid", apkInfo.ruleId)
            statisContent.put("targetver", apkInfo.ver)
            statisContent.put("upgradetype", apkInfo.upgradetype)
            statisContent.put("state", 0)
            statisContent.put("stage", 20)
            statisContent.put("reason", "合并失败")
            StatisReporter.Default.report(statisContent)
        } catch (e: Exception) {
            Log.Default.e("DefaultNetworkService", e)
        }
    }

    /**
     * Same value as packageName; used to locate the diff file.
     */
    fun getPackageName2(): String {
        return packageName
    }

    /**
     * Application context captured in init, not the weakly held builder context.
     */
    fun getAppContext() = appContext

    fun isEnabled() = enabled

    companion object {
        private const val TAG = "UpdateHelper"
    }

    fun getFileDownloadListener() = fileDownloadListener
    fun getUpdateDialog() = updateDialog
}
