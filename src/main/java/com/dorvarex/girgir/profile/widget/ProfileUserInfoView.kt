/*
 * Fills the profile header from a UserInfo and ties its follow button to the follow service.
 * updateData sets the avatar, photo wall, nick, remark and online label, then rebinds the follow
 * state for the shown uid. The follow LiveData is observed with the hosting LifecycleOwner. Each
 * rebind first detaches the previous observer, so an earlier uid's status cannot overwrite the
 * label.
 */
package com.dorvarex.girgir.profile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import account.AccountManager
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.widget.onClick
import com.dorvarex.girgir.personal.R
import com.dorvarex.girgir.profile.api.IFollowService
import com.girgir.proto.nano.GirgirUser
import service.ServiceLocator

/** The profile's head: avatar, photos, nick (and the remark the user gave), online state, the follow button and the card button. */
class ProfileUserInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * The LiveData being observed right now, kept so bindFollow can detach from it before binding
     * another uid.
     */
    private var followData: LiveData<Boolean>? = null
    /**
     * A single shared observer, so removeObserver can find the same instance later. A null or
     * false value shows the follow label; true shows followed.
     */
    private val followObserver = Observer<Boolean> { findViewById<TextView>(R.id.tv_follow).setText(if (it == true) R.string.profile_followed else R.string.profile_follow) }

    init {
        orientation = VERTICAL
        // Inflates the children into this view with attach true, so the ids looked up by
        // updateData are found among its descendants.
        LayoutInflater.from(context).inflate(R.layout.profile_view_user_info, this, true)
    }

    fun updateData(info: GirgirUser.UserInfo) {
        GlideUtilsKt.loadAvatar(findViewById(R.id.iv_avatar), info.avatarUrl, BooleanUtil.dp(80))
        findViewById<LinearLayout>(R.id.ll_photos).apply {
            // The photo wall is rebuilt from scratch on each call, with each photo as an 80dp
            // square. An empty wall leaves the strip empty.
            removeAllViews()
            info.photoWall.forEach { url ->
                addView(ImageView(context).also { GlideUtilsKt.loadImage(it, url, BooleanUtil.dp(80), BooleanUtil.dp(80)) }, BooleanUtil.dp(80), BooleanUtil.dp(80))
            }
        }
        findViewById<TextView>(R.id.tv_nick).text = info.nickName
        findViewById<TextView>(R.id.tv_remark).apply {
            visibility = if (info.remarkName.isEmpty()) View.GONE else View.VISIBLE
            // The remark is formatted even when it is empty and hidden, so the view never keeps an
            // earlier user's remark.
            text = context.getString(R.string.profile_remark_name, info.remarkName)
        }
        // Status 0 and 2 both show online, 1 shows busy, and any other value shows offline.
        findViewById<TextView>(R.id.tv_online).setText(when (info.userStatus) {
            0, 2 -> R.string.profile_online
            1 -> R.string.profile_busy
            else -> R.string.profile_offline
        })
        bindFollow(info.uid)
    }

    /** Follows the relation of [uid]; a tap follows or unfollows it. One's own page has no follow button. */
    private fun bindFollow(uid: Long) {
        val follow = findViewById<TextView>(R.id.tv_follow)
        // Runs before the early return, so the previous uid's observer is removed even when the
        // button ends up hidden.
        followData?.removeObserver(followObserver)
        followData = null
        val service = ServiceLocator.getService(IFollowService::class.java)
        // The own uid, uid 0 or a missing follow service all hide the button.
        if (uid == AccountManager.getMyUid() || uid == 0L || service == null) {
            follow.visibility = View.GONE
            return
        }
        follow.visibility = View.VISIBLE
        // The context must be a LifecycleOwner or the cast throws. LiveData stops delivering when
        // that owner is destroyed and replays the current status right away.
        followData = service.getFollowStatusData(uid).also { it.observe(context as LifecycleOwner, followObserver) }
        // The tap reads the latest observed value: true sends an unfollow, anything else
        // (including not loaded) sends a follow.
        follow.onClick { service.follow(followData?.value != true, uid) }
    }

    /**
     * Routes taps on the card button to the page's callback.
     */
    fun setShowCardListen(listener: () -> Unit) = findViewById<View>(R.id.tv_card).onClick { listener() }
}
