/*
 * Backs the report, ban and sensitive-word features. Every report entry point funnels into one
 * reason dialog. Choosing a reason sends a report whose type is the reason's index plus one,
 * through OrderRepository, then shows a done or fail toast. Ban queries and sensitive checks also
 * go through OrderRepository. showQueryDialog and showNoticeDialog show a plain AlertDialog for a
 * ban notice.
 */
package com.dorvarex.girgir.orderreview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.revenue.R
import com.girgir.proto.nano.GirgirRcs

/** 举报弹窗、举报、封禁查询与封禁提示（进房被拒的封禁提示由房间页弹出） */
class OrderPunishService : IOrderPunish {

    /**
     * Has nothing to set up; required by IOrderPunish.
     */
    override fun init() {}

    /** 选举报原因（原因序号即举报类型，从 1 起）后上报 */
    private fun showReportDialog(context: Context?, reportUid: Long?, sid: Long, timestamp: Long, resourceId: Long) {
        // With no context, no dialog is shown and nothing is reported.
        context ?: return
        // Example: the first reason in order_report_reasons has index 0 and is sent as report type
        // 1.
        AlertDialog.Builder(context)
            .setTitle(R.string.order_report_title)
            .setItems(R.array.order_report_reasons) { _, which ->
                reportUser(reportUid, which + 1, object : IDataCallback<GirgirRcs.UserReportResp> {
                    // Only a response whose code is 0 reaches here; OrderRepository routes
                    // non-zero codes to onDataNotAvailable.
                    override fun onDataLoaded(data: GirgirRcs.UserReportResp) = ToastUtil.showToast(R.string.order_report_done)

                    override fun onDataNotAvailable(error: Int, msg: String) = ToastUtil.showToast(R.string.order_report_fail)
                }, sid, timestamp, resourceId)
            }
            .show()
    }

    /**
     * The media type is sent as the resource id, with timestamp 0.
     */
    override fun show1V1ReportDialog(context: Context?, reportUid: Long?, mediaType: Int, sid: Long) =
        showReportDialog(context, reportUid, sid, 0, mediaType.toLong())

    /**
     * Same arguments as the 1v1 entry: mediaType becomes the resource id.
     */
    override fun showLiveReportDialog(context: Context?, reportUid: Long?, mediaType: Int, sid: Long) =
        showReportDialog(context, reportUid, sid, 0, mediaType.toLong())

    /**
     * The sid travels in the resource-id slot, while the sid field itself is sent as 0.
     */
    override fun showPublicScreenReportDialog(context: Context?, reportUid: Long?, sid: Long) =
        showReportDialog(context, reportUid, 0, 0, sid)

    /**
     * Example: msgTimestamp 0 falls back to timestamp; a non-zero msgTimestamp wins.
     */
    override fun showNewReportDialog(context: Context?, reportUid: Long?, scheme: Int, sid: Long, timestamp: Long,
                                     resourceId: Long, msgUuid: String, msgTimestamp: Long) =
        showReportDialog(context, reportUid, sid, if (msgTimestamp != 0L) msgTimestamp else timestamp, resourceId)

    /**
     * The resource id is commentId when given, else dynamicId, else 0; with no uid, reportUid is
     * sent as 0.
     */
    override fun showDynamicReportDialog(context: Context?, appId: Long, scheme: Int, dynamicId: Long?, commentId: Long?, reason: String?) =
        showReportDialog(context, null, 0, 0, commentId ?: dynamicId ?: 0)

    /**
     * Each null argument is sent as 0 in the request.
     */
    override fun reportUser(reportUid: Long?, type: Int, callback: IDataCallback<GirgirRcs.UserReportResp>?, sid: Long?, timestamp: Long?, resourceId: Long?) {
        OrderRepository.reportUser(GirgirRcs.UserReportReq().apply {
            this.reportUid = reportUid ?: 0; this.type = type; this.sid = sid ?: 0
            this.timestamp = timestamp ?: 0; this.resourceId = resourceId ?: 0
        }, callback)
    }

    /**
     * Showing an AlertDialog on a finishing activity fails with a bad window token, so such calls
     * return without showing anything.
     */
    override fun showNoticeDialog(title: String, content: String, activity: Activity?, cancelable: Boolean, callback: (() -> Unit)?) {
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title.ifEmpty { activity.getString(R.string.order_notice_title) })
            .setMessage(content)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.order_notice_ok) { _, _ -> callback?.invoke() }
            .show()
    }

    /**
     * The Int argument goes straight to OrderRepository.queryBannedStatus.
     */
    override fun queryBannedStatus(uid: Int, callback: IDataCallback<GirgirRcs.QueryBannedStatusResp>?) =
        OrderRepository.queryBannedStatus(uid, callback)

    /**
     * A null response or banned == false shows nothing. Otherwise the server's title and content
     * appear over the currently tracked activity.
     */
    override fun showQueryDialog(resp: GirgirRcs.QueryBannedStatusResp?) {
        if (resp?.banned == true) showNoticeDialog(resp.title, resp.content, ActivityTracker.getCurrentActivity())
    }

    /**
     * Null content is checked as an empty string. Success forwards the response's passed flag; an
     * error forwards its code and message.
     */
    override fun checkSensitive(content: String?, isPassed: IDataCallback<Boolean>?) {
        OrderRepository.checkSensitive(content.orEmpty(), object : IDataCallback<GirgirRcs.CheckSensitiveResp> {
            override fun onDataLoaded(data: GirgirRcs.CheckSensitiveResp) { isPassed?.onDataLoaded(data.passed) }

            override fun onDataNotAvailable(error: Int, msg: String) { isPassed?.onDataNotAvailable(error, msg) }
        })
    }
}
