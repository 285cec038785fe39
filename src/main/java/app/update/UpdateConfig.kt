/*
 * Holds the settings for one app update. Construction copies each string and flag from ufdc5_2.ﺛ
 * and puts default listener, dialog and network implementations in place. The chained with* calls
 * then override single settings and return the same instance. build passes that instance to
 * UpdateHelper.
 */
package app.update

import android.content.Context

import com.duowan.appupdatelib.UpdateHelper
import com.duowan.appupdatelib.defaultimp.uf973_2
import com.duowan.appupdatelib.defaultimp.uf97a_2
import com.duowan.appupdatelib.defaultimp.ufc0c_2
import com.duowan.appupdatelib.defaultimp.ufd79
import com.duowan.appupdatelib.defaultimp.uffb3_2
import com.duowan.appupdatelib.listener.ICheckListener
import com.duowan.appupdatelib.listener.IFileDownloadListener
import com.duowan.appupdatelib.listener.IInstallListener
import com.duowan.appupdatelib.listener.INetWorkService
import com.duowan.appupdatelib.listener.IUpdateDialog
import com.duowan.appupdatelib.ufdc5_2

class UpdateConfig(val context: Context) {
    var versionName: String = ""
    var fileName: String = ""
    var downloadUrl: String = ""
    var savePath: String = ""
    var appName: String = ""
    var title: String = ""
    var content: String = ""
    var installDir:String = ""
    /**
     * Unlike the fields below, dir is not reread in init, so it keeps this initial value until
     * withDir is called.
     */
    var dir: String = ufdc5_2.ﺛ.ﶻ()
    var force: Boolean = false
    var packageName: String = ""
    /**
     * apk渠道
     */
    var channel: String = ""
    var flavor: String = ""
    /**
     * 签名
     */
    var sign: String = ""
    /**
     * 更新来源
     */
    var from: String = ""
    /**
     * Nullable because init copies whatever data.泌() returns; withParams replaces the whole map
     * rather than merging into it.
     */
    var params: Map<String, String>? = null
    lateinit var installListener: IInstallListener
    /**
     * Not lateinit and untouched by init, so ufc0c_2 stays the listener unless
     * withDownloadListener replaces it.
     */
    var downloadListener: IFileDownloadListener = ufc0c_2()
    lateinit var updateDialog: IUpdateDialog
    lateinit var networkService: INetWorkService

    lateinit var checkListener: ICheckListener

    var silent:Boolean = false

    /**
     * Property initializers run first, so these assignments overwrite the empty defaults. All four
     * lateinit fields get a value here, so reading them after construction does not throw.
     */
    init {
        val data = ufdc5_2.ﺛ
        versionName = data.卵()
        fileName = data.ﾴ()
        downloadUrl = data.ﯠ()
        savePath = data.ﺛ()
        packageName = data.ﻸ()
        force = data.ﶖ()
        appName = data.ﴦ()
        title = data.ﷶ()
        content = data.ﾈ()
        installDir = data.ﰀ()
        networkService = ufd79()
        updateDialog = uffb3_2()
        channel = data.ﴯ()
        checkListener = uf97a_2()
        silent = data.易()
        flavor = data.句()
        installListener = uf973_2()
        sign = data.虜()
        from = data.器()
        params = data.泌()
    }

    /**
     * Stores the flavor locally and also passes it to ufdc5_2.ﺛ. withDir and withFrom follow this
     * pattern, while the other with* methods only set the field.
     */
    fun withFlavor(flavor:String):UpdateConfig{
        this.flavor = flavor
        ufdc5_2.ﺛ.ￗ(flavor)
        return this
    }

    fun withDir(dir:String):UpdateConfig{
        this.dir = dir
        ufdc5_2.ﺛ.ﱜ(dir)
        return this
    }

    fun withFrom(from:String):UpdateConfig{
        this.from = from
        ufdc5_2.ﺛ.ﾦ(from)
        return this
    }

    fun withUpdateDialog(updateDialog: IUpdateDialog): UpdateConfig {
        this.updateDialog = updateDialog
        return this
    }

    fun withDownloadListener(downloaderListener: IFileDownloadListener): UpdateConfig {
        this.downloadListener = downloaderListener
        return this
    }

    fun withInstallListener(installListener: IInstallListener): UpdateConfig {
        this.installListener = installListener
        return this
    }

    fun withParams(paramsMap: Map<String, String>): UpdateConfig {
        this.params = paramsMap
        return this
    }

    fun build(): UpdateHelper {
        return UpdateHelper(this)
    }
}
