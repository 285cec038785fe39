/*
 * Drives the IOrderPunish service against the server's tables. The report test picks an item from
 * the 1v1 report dialog, checks the stored row and the toast, then shows that a report on uid 5
 * adds no row. The ban test queries the status of type 2 before and after adding a punishments row
 * for 10001. It expects banned false and then true, and the notice dialog must carry that row's
 * title and content. The punishments table is emptied after each test.
 */
package com.dorvarex.girgir.revenue

import android.app.AlertDialog
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.orderreview.IOrderPunish
import com.girgir.proto.nano.GirgirRcs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.Server
import service.ServiceLocator

/** Reports and bans (IOrderPunish) over the server's girgirRcs service. */
@RunWith(RobolectricTestRunner::class)
class OrderPunishTest {
    @After
    fun end() {
        // Removes the inserted ban so later tests cannot see 10001 as banned.
        Server.state.table("punishments").clear()
        StartTest.endConnection()
    }

    /**
     * The cast throws if no dialog has been shown yet.
     */
    private fun latest() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)

    @Test
    fun aReportReachesTheServer() {
        val activity = StartTest.logIn()
        ServiceLocator.getService(IOrderPunish::class.java)!!.show1V1ReportDialog(activity, 10002, 2, 77)
        // Item index 2 must be stored as report type 3, as the assertion below checks.
        latest().clickOnItem(2)
        ShadowLooper.idleMainLooper()
        val report = Server.state.table("reports").last()
        // 10002 and 77 passed to the dialog become reportUid and sid; uid 10001 is the logged-in
        // user.
        assertEquals(listOf(10001L, 10002L, 3L, 77L), listOf("uid", "reportUid", "type", "sid").map { report.optLong(it) })
        assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast())
        // A report of a user who does not exist is refused.
        ServiceLocator.getService(IOrderPunish::class.java)!!.reportUser(5, 1, null, 0, 0, 0)
        ShadowLooper.idleMainLooper()
        // The last row is still the earlier report, so nothing was added for uid 5.
        assertEquals(report, Server.state.table("reports").last())
    }

    @Test
    fun aBannedUserSeesTheNotice() {
        StartTest.logIn()
        val punish = ServiceLocator.getService(IOrderPunish::class.java)!!
        val answers = ArrayList<GirgirRcs.QueryBannedStatusResp>()
        val callback = object : IDataCallback<GirgirRcs.QueryBannedStatusResp> {
            override fun onDataLoaded(data: GirgirRcs.QueryBannedStatusResp) { answers += data; punish.showQueryDialog(data) }
            override fun onDataNotAvailable(error: Int, msg: String) {}
        }
        punish.queryBannedStatus(2, callback)
        ShadowLooper.idleMainLooper()
        // With no punishment row the reply is not banned, and showQueryDialog shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        Server.state.table("punishments").add(JSONObject().put("uid", 10001).put("type", 2).put("title", "头像封禁").put("content", "7天内不能换头像"))
        punish.queryBannedStatus(2, callback)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(false, true), answers.map { it.banned })
        assertEquals("7天内不能换头像", latest().message)
        assertEquals("头像封禁", latest().title)
    }
}
