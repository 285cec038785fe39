package com.dorvarex.girgir.home.api

import android.app.Activity
import android.content.Context

/**
 * 首页服务：主界面的入口
 */
interface IHomeService : ConfessionGiftMngrHolder {

    /** 蒙面入口的预加载信息（首页此处没有蒙面入口，无可取） */
    fun fetchPreMaskedInfo(scope: kotlinx.coroutines.CoroutineScope) {}

    /** 观察表白礼物条是否显示（首页此处没有表白礼物通知，不回调） */
    fun addNoticeBarObserver(owner: androidx.lifecycle.LifecycleOwner, observer: androidx.lifecycle.Observer<Boolean>) {}

    /** 给表白礼物条接上数据（首页此处没有表白礼物数据） */
    fun setConfessionGiftDataSource(bar: com.dorvarex.girgir.commonresource.widget.ConfessionGiftScrollBar) {}

    /** 初始化首页配置 */
    fun initConfig()

    /** 打开主界面 */
    fun startMainActivity(context: Context)

    /** context 是否是主界面 */
    fun isMainActivityClass(context: Context): Boolean

    /** 回到主界面并切到 tab（FragmentTab.value） */
    fun toMainActivity(activity: Activity, tab: Int)

    /** 回到主界面的 tab；refresh 时刷新首页推荐 */
    fun navigateToHome(activity: Activity, tab: Int, refresh: Boolean = false)

    /** 打开专属推荐（from 是来源） */
    fun gotoExclusiveRecommend(from: Int)
    /** 接受视频速配邀请 inviteId（fromPopup：从弹窗进入） */
    fun tryEnterVideoMatchPickup(fromPopup: Boolean, inviteId: Int)

    /** Shows the partner-apply dialog on [context] when the server offers the user the application. */
    fun showPartApplyDialogNeed(context: Context)

    /** 是否开放动态功能 */
    fun showDynamicFunc(): Boolean

    /** 主页换到 [tab] */
    fun jumpToTab(activity: Activity, tab: Int) = toMainActivity(activity, tab)
}
