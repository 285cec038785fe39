/*
 * The 我的 tab shows the current user's nick and avatar, kept up to date by observing IUserService.
 * A tap on the user row opens the user's own profile, and the settings row opens
 * PersonalCommonSettingActivity with 1. Without an IUserService, the header stays unbound and taps
 * on the user row do nothing.
 */
package com.dorvarex.girgir.personal

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import account.AccountManager
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.personal.activity.PersonalCommonSettingActivity
import com.dorvarex.girgir.profile.api.IUserService
import service.ServiceLocator

/** The 我的 tab: the user's avatar and nick (a tap opens their own profile) and the settings row. */
class MineFragment : AbsBaseFragment() {

    /**
     * The layout must contain the mine_nick, mine_avatar, mine_user and mine_setting views used
     * below.
     */
    override fun getLayoutRes() = R.layout.personal_fragment_mine

    /**
     * Binds the views and click listeners.
     */
    override fun ﺻ(savedInstanceState: Bundle?) {
        val userService = ServiceLocator.find(IUserService::class.java)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and requireView
        // is valid when they arrive. Each update rewrites the nick and reloads the avatar at
        // BooleanUtil.dp(64).
        userService?.observeCurrentUserInfo(viewLifecycleOwner) { user ->
            requireView().findViewById<TextView>(R.id.mine_nick).text = user.nickName
            GlideUtilsKt.loadAvatar(requireView().findViewById<ImageView>(R.id.mine_avatar), user.avatarUrl, BooleanUtil.dp(64))
        }
        requireView().findViewById<View>(R.id.mine_user).setOnClickListener {
            // Reads the uid at tap time, so the current account is used even if it changed after
            // the view was bound.
            userService?.openProfileActivity(AccountManager.getMyUid(), "mine", context = requireContext())
        }
        requireView().findViewById<View>(R.id.mine_setting).setOnClickListener { PersonalCommonSettingActivity.start(requireContext(), 1) }
    }
}
