package com.dorvarex.girgir.orderreview

import android.app.Activity
import android.content.Context
import com.girgir.proto.nano.GirgirRcs
import com.dorvarex.girgir.commonresource.callback.IDataCallback

/**
 * Report dialogs, user reports, ban-status queries and sensitive-text checks.
 */
interface IOrderPunish {
    fun init()

    /**
     * 1v1语音/视频举报弹窗
     */
    fun show1V1ReportDialog(context: Context?, reportUid: Long?, mediaType: Int, sid: Long)

    /**
     * 直播间举报弹窗
     * @param sid 直播间sid              直播间举报使用
     */
    fun showLiveReportDialog(context: Context?, reportUid: Long?, mediaType: Int, sid: Long)

    /**
     * 个人公屏举报弹窗
     * @param sid 个人公屏举报消息id                                            个人公屏举报使用
     */
    fun showPublicScreenReportDialog(context: Context?, reportUid: Long?, sid: Long)

    /**
     * 不同配置端举报弹窗
     * @param sid 直播间 or 个人公屏 消息id
     * @param timestamp 个人公屏 消息时间
     */
    fun showNewReportDialog(context: Context?,
                            reportUid: Long?,
                            scheme: Int,
                            sid: Long = 0L,
                            timestamp: Long = 0L,
                            resourceId: Long = 0L,
                            msgUuid: String = "",
                            msgTimestamp: Long = 0L)

    fun showDynamicReportDialog(context: Context?, appId: Long, scheme: Int, dynamicId: Long?, commentId: Long?, reason: String?)

    /**
     * The result comes only through callback; with a null callback it is dropped.
     */
    fun reportUser(reportUid: Long?, type: Int, callback: IDataCallback<GirgirRcs.UserReportResp>?, sid: Long?, timestamp: Long?, resourceId: Long?)

    fun showNoticeDialog(title: String, content: String, activity: Activity?, cancelable: Boolean = true, callback: (() -> Unit)? = null)

    /** showNoticeDialog, cancelable and with no callback. */
    fun showNoticeDialogWithDefaults(title: String, content: String, activity: Activity?) = showNoticeDialog(title, content, activity)

    /**
     * Takes uid as Int, unlike the Long uids of the report methods, so callers must narrow it.
     */
    fun queryBannedStatus(uid: Int, callback: IDataCallback<GirgirRcs.QueryBannedStatusResp>?)

    fun showQueryDialog(resp: GirgirRcs.QueryBannedStatusResp?)

    /**
     * The verdict arrives through isPassed rather than a return value.
     */
    fun checkSensitive(content: String?, isPassed: IDataCallback<Boolean>?)
}
