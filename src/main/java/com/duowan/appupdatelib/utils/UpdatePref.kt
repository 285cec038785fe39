package com.duowan.appupdatelib.utils

import android.content.Context
import android.content.SharedPreferences
import com.duowan.appupdatelib.AppContext
import com.duowan.appupdatelib.bean.UpdateEntity

/** What the update library keeps between its steps: the download folder, the version found, the upgrade type. */
class UpdatePref private constructor() {
    private val prefs: SharedPreferences
        get() = AppContext.context().getSharedPreferences("appupdate", Context.MODE_PRIVATE)

    fun setPackageName(packageName: String) = prefs.edit().putString(KEY_FOLDER, packageName).apply()

    /** The download folder's name, saved by the last check. */
    fun getPackageName(): String = prefs.getString(KEY_FOLDER, null).orEmpty()

    fun saveUpdateEntity(updateEntity: UpdateEntity) =
        prefs.edit().putString(KEY_VER, updateEntity.ver).putString(KEY_MD5, updateEntity.md5).apply()

    /** Whether a running download goes on when a forced update is found. */
    fun shouldKeepDownload(): Boolean = prefs.getBoolean(KEY_KEEP_DOWNLOAD, false)

    fun setUpgradeType(type: Int) = prefs.edit().putInt(KEY_UPGRADE_TYPE, type).apply()

    companion object {
        private const val KEY_FOLDER = "folder"
        private const val KEY_VER = "update_ver"
        private const val KEY_MD5 = "update_md5"
        private const val KEY_KEEP_DOWNLOAD = "keep_download"
        private const val KEY_UPGRADE_TYPE = "upgrade_type"
        private val instance = UpdatePref()

        @JvmStatic
        fun instance() = instance
    }
}
