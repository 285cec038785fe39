/*
 * Holds the binding shared by recommended-user rows. Subclasses choose an item type, pull a
 * GirgirUser.UserInfo out of their item and call bindUserInfo. That method fills the avatar, name,
 * info line, introduction, chat icon, real-face badge, online indicator and user tag in one pass.
 * A null user info skips the whole pass. updateOnlineStatus only sets whether the indicator is
 * visible, and bindUserInfo sets its icon afterwards.
 */
package com.dorvarex.girgir.home.page.home.viewholder

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.framework.dataconfig.DataConfigManager
import com.dorvarex.girgir.framework.dataconfig.loadImageFromConfig
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.widget.paging.adapter.ItemHelper
import com.dorvarex.girgir.framework.widget.paging.simple.SimpleItemBinder
import com.dorvarex.girgir.home.R
import com.dorvarex.girgir.personal.api.IPersonalService
import recommend.RecommendItemData
import service.ServiceLocator

abstract class RecommendUserBaseViewHolder : SimpleItemBinder<RecommendItemData>() {

    override fun getLayoutId(): Int {
        return R.layout.home_recommend_list_without_ablum
    }

    protected fun bindUserInfo(helper: ItemHelper, info: GirgirUser.UserInfo?, hasAlbum: Boolean) {
        // Inside this block, unqualified names such as age, height, aboutMe and tag are read from
        // the UserInfo.
        info?.apply {
            // This is asked on every bind and decides whether the occupation segment appears.
            val isAboutMeSupport =
                BooleanUtil.isTrue(ServiceLocator.get(IPersonalService::class.java)?.isAboutMeProfileItemTypeSupport(16))
            GlideUtilsKt.loadCircleImage(helper.getView<ImageView>(R.id.cv_avatar), avatarUrl, BooleanUtil.dp(68))
            GlideUtilsKt.resumeGlideRequests()
            helper.setText(R.id.tv_name, nickName)

            // This local shadows the info parameter. Example: age 25, height 170 and an occupation
            // described as "Designer", with support on, give "25岁 | 170cm | Designer". A height of
            // 0 drops the height segment, and a null occupation drops the last segment.
            val info = StringBuilder().apply {
                append("$age${"岁"}")
                if (height > 0) {
                    append(" | ${height}cm")
                }
                // 是否支持职业属性
                occupation?.let { occupation ->
                    if (isAboutMeSupport) {
                        append(" | ${occupation.occupationDesc}")
                    }
                }
            }
            helper.setText(R.id.tv_info, info.toString())

            // Only an exactly empty aboutMe is replaced by the default greeting. Any other value,
            // including one made only of spaces, is shown as it is.
            var desc = this.aboutMe
            if (desc == "") {
                desc = "Hi,很高兴认识你~"
            }
            helper.setText(R.id.tv_decs, desc)

            helper.getView<ImageView>(R.id.tv_chat).apply {
                loadImageFromConfig(
                    DataConfigManager.getConfig().home.home_recommendStrikeUpIcon,
                    R.drawable.home_ic_strike_up
                )
            }
            helper.addChildClick(R.id.tv_chat)

            val ivOnlineStatus = helper.getView<ImageView>(R.id.iv_online_status)
            updateOnlineStatus(this, ivOnlineStatus)
            helper.setVisibility(
                R.id.iv_real_face,
                if (this.identificationStatus == 1) View.VISIBLE else View.GONE
            )
            // This runs after updateOnlineStatus, so every status that shows the indicator gets
            // this same icon.
            ivOnlineStatus.setImageResource(R.drawable.ico_status_online_stoke)

            // A missing tag or an empty icon URL hides the tag view. Otherwise the tag view is
            // registered for child clicks and its icon is loaded.
            var tagUrl = this.tag?.iconUrl ?: ""
            if (TextUtils.isEmpty(tagUrl)) {
                helper.setGone(R.id.iv_user_tag)
            } else {
                helper.addChildClicks(R.id.iv_user_tag)
                GlideUtilsKt.loadTagImage(
                    helper.getView<ImageView>(R.id.iv_user_tag),
                    tagUrl,
                    BooleanUtil.dp(28),
                    BooleanUtil.dp(16)
                )
            }
        }
    }

    private fun updateOnlineStatus(userInfo: GirgirUser.UserInfo, imageView: ImageView?) {
        // Status 0 or 2 counts as online and status 1 as busy, and both show the indicator. Any
        // other value, for example 3, leaves it hidden after the first hide.
        var isOnline = userInfo.userStatus == 0 || userInfo.userStatus == 2
        var isBusy = userInfo.userStatus == 1
        imageView?.let { BooleanUtil.hide(it) }
        if (isOnline) {
            imageView?.let { BooleanUtil.show(it) }
        } else if (isBusy) {
            imageView?.let { BooleanUtil.show(it) }
        } else {
            imageView?.let { BooleanUtil.hide(it) }
        }
    }
}
