/*
 * Builds a scrolling list in code. It fetches the user's follow list from the relation server,
 * loads those users' profiles, and adds one row per profile. A tap on a row sends that user an IM
 * message that carries the user's group id and the user's own uid.
 */
package com.norvino.voicegroup.invite

import account.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.data.entity.info.GroupChatMsgInfo
import com.dorvarex.girgir.repository.UserRepository
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.GirgirRelation
import com.girgir.proto.nano.GirgirUser
import com.norvino.voicegroup.R
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.util.ImageLoader

/** The page to invite friends (whom the user follows) into the user's group: a tap on one sends that friend the group's invite through the IM. */
class InviteActivity : FragmentActivity() {
    /**
     * Uses a plain Activity intent with no extras, so the page needs no arguments.
     */
    companion object {
        fun start(activity: Activity) = activity.startActivity(Intent(activity, InviteActivity::class.java))
    }

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The header goes in first; each friend row is appended below it as the profiles arrive.
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(this).apply { setText(R.string.groupchat_invite_friends); textSize = 17f; gravity = Gravity.CENTER; setPadding(0, 30, 0, 30) })
        setContentView(ScrollView(this).apply { addView(list) })
        val request = RpcRequest().apply { serverName = "girgirRelation"; functionName = "queryFollowList"; reqParam = GirgirRelation.QueryFollowListReq() }
        // Only the success callback does any work; the failure callbacks are empty, so a failed
        // call leaves the page showing just its header.
        GirGirRpcService.request<GirgirRelation.QueryFollowListResp>(request, GirgirRelation.QueryFollowListResp::class.java, { resp ->
            UserRepository.getUserInfos(resp.uids, object : IDataCallback<List<GirgirUser.UserInfo>?> {
                // A null profile list adds no rows.
                override fun onDataLoaded(data: List<GirgirUser.UserInfo>?) = data.orEmpty().forEach(::addFriend)

                // A failed profile load is ignored, leaving the list empty.
                override fun onDataNotAvailable(error: Int, msg: String?) = Unit
            })
        }, { _, _ -> }, {})
    }

    private fun addFriend(friend: GirgirUser.UserInfo) {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(30, 20, 30, 20) }
        // The avatar is fixed at 80 by 80 pixels.
        row.addView(ImageView(this).also { ImageLoader.load(friend.avatarUrl, it) }, LinearLayout.LayoutParams(80, 80))
        // Weight 1 with zero width lets the name take the row's spare width, which pushes the
        // invite label to the right end; -2 is WRAP_CONTENT for the height.
        row.addView(TextView(this).apply { text = friend.nickName; textSize = 15f; setPadding(24, 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(TextView(this).apply { setText(R.string.groupchat_invite); setTextColor(resources.getColor(R.color.groupchat_333333)) })
        // Every tap sends a new invite, so repeated taps send repeated messages.
        row.setOnClickListener { invite(friend.uid) }
        list.addView(row)
    }

    /** Sends [uid] the family invite to the user's group, from the user. */
    private fun invite(uid: Long) {
        // When the user's group id is missing or not a number, nothing is sent and nothing is
        // shown.
        val groupId = VoiceGroupManager.getGroupId()?.toLongOrNull() ?: return
        // Only the success callback is given, so a failed send shows no message.
        IMDataRepository.sendMsg(Msg(uid).apply { groupChatMsgInfo = GroupChatMsgInfo(groupId, AccountManager.getUid()) },
            sucessCallback = { ToastUtil.showToast(getString(R.string.groupchat_invite_sent)) })
    }
}
