/*
 * Serves the home entry points. initConfig fills HomeTabHolder with the four tabs, and that order
 * is the main pager's order. Every navigation call builds the same MainActivity intent, which
 * carries a FragmentTab value. The server-backed actions answer asynchronously. The partner-apply
 * query shows its dialog only when the response asks for it. The video-match pickup runs on the
 * repo's coroutine scope and only logs its result.
 */
package com.dorvarex.girgir.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.framework.dataconfig.data.FragmentTab
import com.dorvarex.girgir.framework.util.ActivityTracker
import com.dorvarex.girgir.framework.widget.viewpager.TabPageAdapter.TabInfo
import com.dorvarex.girgir.home.api.IHomeService
import com.dorvarex.girgir.home.page.home.HomeRecommendFragment
import com.dorvarex.girgir.home.page.match.MatchRoomFragment
import com.dorvarex.girgir.home.utils.HomeTabHolder
import com.dorvarex.girgir.home.partner.PartnerApplyDialog
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.yy.spf.proto.nano.SpfMission
import com.dorvarex.girgir.home.quick.repo.IVQuickMatchFemaleRepo
import com.dorvarex.girgir.home.quick.repo.repoScope
import kotlinx.coroutines.launch
import service.ServiceLocator
import log.Logger

/** Opens the main screen at a tab. */
class HomeService : IHomeService {

    override fun initConfig() {
        // MainActivity builds its pager from this list and finds pages by their index in it, so
        // the list order fixes both the page positions and the tab lookups.
        HomeTabHolder.tabs = arrayListOf(TabInfo(FragmentTab.HOME, HomeRecommendFragment::class.java),
            TabInfo(FragmentTab.ROOM, MatchRoomFragment::class.java),
            TabInfo(FragmentTab.MESSAGE, com.dorvarex.girgir.im.ui.session.sessionandintimate.AllSessionFragment::class.java),
            TabInfo(FragmentTab.MINE, com.dorvarex.girgir.personal.MineFragment::class.java))
        // Only logs the configured home auto-refresh interval, in seconds. Nothing is scheduled
        // here.
        Logger.info(TAG, "home auto refresh: ${AppConfigV2.settings.getInt(AppConfigKey.HOME_RECOMMEND_AUTO_REFRESH)}s")
    }

    override fun showDynamicFunc() = AppConfigV2.settings.getBoolean(AppConfigKey.SHOW_DYNAMIC_FUNC)

    override fun startMainActivity(context: Context) {
        // The extra names HOME by its FragmentTab value; MainActivity turns it back into a
        // FragmentTab with FragmentTab.of.
        context.startActivity(mainIntent(context, FragmentTab.HOME.value))
    }

    override fun isMainActivityClass(context: Context): Boolean = context is MainActivity

    override fun toMainActivity(activity: Activity, tab: Int) {
        activity.startActivity(mainIntent(activity, tab))
    }

    override fun navigateToHome(activity: Activity, tab: Int, refresh: Boolean) {
        activity.startActivity(mainIntent(activity, tab))
    }

    override fun gotoExclusiveRecommend(from: Int) {
        Logger.info(TAG, "gotoExclusiveRecommend from $from")
        // Opens the home tab from whatever live activity is on top. When there is none, nothing
        // happens beyond the log line.
        ActivityTracker.notDestroyedTopActivity()?.let { toMainActivity(it, FragmentTab.HOME.value) }
    }

    /** Takes the match invite [inviteId]; the call starts when the server gives it (IVQuickMatchFemaleRepo). */
    override fun tryEnterVideoMatchPickup(fromPopup: Boolean, inviteId: Int) {
        // Without a registered repo, the invite is dropped before any request is made.
        val repo = ServiceLocator.getService(IVQuickMatchFemaleRepo::class.java) ?: return
        repoScope().launch {
            // pickupMatch suspends until the server answers. Here its result is only logged; the
            // call itself starts elsewhere.
            val result = repo.pickupMatch(inviteId)
            Logger.info(TAG, "pickup $inviteId from popup $fromPopup: $result")
        }
    }

    override fun showPartApplyDialogNeed(context: Context) {
        val request = RpcRequest().apply { serverName = "spfMission"; functionName = "queryPartnerApply"; reqParam = SpfMission.QueryPartnerApplyReq() }
        // The dialog appears only when needShow is set, and it carries the response. A server
        // failure (code and message) and a thrown error are only logged.
        GirGirRpcService.request<SpfMission.QueryPartnerApplyResp>(request, SpfMission.QueryPartnerApplyResp::class.java, { resp ->
            if (resp.needShow) PartnerApplyDialog().apply { partnerApplyResp = resp }.show(context)
        }, { code, message -> Logger.info(TAG, "queryPartnerApply failed $code $message") }, { Logger.info(TAG, "queryPartnerApply error $it") })
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is reused and gets the tab
     * through onNewIntent instead of being rebuilt. A context that is not an activity needs
     * NEW_TASK to start one at all.
     */
    private fun mainIntent(context: Context, tab: Int): Intent =
        Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_TAB, tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

    companion object {
        private const val TAG = "HomeService"
    }
}
