package com.duowan.appupdatelib.listener

import com.duowan.appupdatelib.bean.RequestEntity

/** Sends the version check and answers [updateHelper] with findNewVersion or noNewVersion. */
interface IUpdateChecker {
    fun checkVersion(url: String, entity: RequestEntity, updateHelper: IUpdateHelper)
}
