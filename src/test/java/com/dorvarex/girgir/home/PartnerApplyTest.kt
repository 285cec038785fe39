/*
 * Robolectric tests of the partner-apply dialog that IHomeService.showPartApplyDialogNeed shows on
 * the main screen. The dialog lists one row per partnerPrivileges entry. Its apply button opens
 * the partnerApply URL as an ACTION_VIEW intent and closes the dialog. A second call in the same
 * session shows nothing. The second test checks that a link no activity can open still closes the
 * dialog. end clears both tables and removes partnerApplyShown from user 10001.
 */
package com.dorvarex.girgir.home

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.home.api.IHomeService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator

/** The partner-apply dialog the server offers a user once: its privileges, and Apply opens the page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PartnerApplyTest {

    @After
    fun end() {
        Server.state.user(10001)!!.remove("partnerApplyShown")
        Server.state.table("partnerPrivileges").clear()
        Server.state.table("partnerApply").clear()
        StartTest.endConnection()
    }

    @Test
    fun theDialogShowsThePrivilegesOnceAndApplyOpensThePage() {
        Server.state.table("partnerApply").add(JSONObject().put("url", "https://web.example/partner"))
        listOf("专属标识", "优先推荐").forEach { Server.state.table("partnerPrivileges").add(JSONObject().put("name", it)) }
        val main = StartTest.logIn() as MainActivity
        val home = ServiceLocator.find(IHomeService::class.java)!!
        // Runs the check directly instead of waiting for the login flow, then finds the dialog by
        // its fragment tag.
        home.showPartApplyDialogNeed(main)
        val dialog = StartTest.dialogView(main, "PartnerApplyDialog")!!
        val list = dialog.findViewById<RecyclerView>(R.id.rv_privileges)
        // Texts of all privilege rows in list order, one text per row.
        assertEquals(listOf("专属标识", "优先推荐"), (0 until list.childCount).flatMap { StartTest.visibleTexts(list.getChildAt(it)) })
        dialog.findViewById<android.view.View>(R.id.tv_apply).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://web.example/partner", opened.action to opened.dataString)
        assertNull(StartTest.dialogView(main, "PartnerApplyDialog"))

        // The second call in the same session shows no dialog.
        home.showPartApplyDialogNeed(main)
        assertNull(StartTest.dialogView(main, "PartnerApplyDialog"))
    }

    @Test
    fun anApplyLinkThatNoAppOpensLeavesTheAppRunning() {
        Server.state.table("partnerApply").add(JSONObject().put("url", "girgir://partner"))
        Server.state.table("partnerPrivileges").add(JSONObject().put("name", "专属标识"))
        val main = StartTest.logIn() as MainActivity
        // checkActivities(true) makes startActivity throw ActivityNotFoundException for an intent
        // nothing resolves, so the test passes only if the app copes with that and still closes
        // the dialog.
        shadowOf(main.application).checkActivities(true)
        ServiceLocator.find(IHomeService::class.java)!!.showPartApplyDialogNeed(main)
        StartTest.dialogView(main, "PartnerApplyDialog")!!.findViewById<android.view.View>(R.id.tv_apply).performClick()
        assertNull(StartTest.dialogView(main, "PartnerApplyDialog"))
    }
}
