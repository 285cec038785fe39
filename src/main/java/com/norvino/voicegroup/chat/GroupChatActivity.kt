package com.norvino.voicegroup.chat

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.norvino.voicegroup.R
import com.norvino.voicegroup.VoiceGroupManager
import com.norvino.voicegroup.detail.GroupDetailActivity
import com.norvino.voicegroup.gift.GiftDisplayFragment
import com.norvino.voicegroup.gift.bean.BaseGiftData
import com.norvino.voicegroup.service.VoiceGroupService
import com.yy.spf.groupchat.client.ClientChat
import kotlinx.coroutines.launch

/**
 * The group chat screen of the group the intent's key_group_id names (the user's group): its title is the group's name (a tap
 * opens the group's detail) over the gift display bar; gifts the bar does not take wait in [giftManager].
 */
class GroupChatActivity : FragmentActivity() {
    val giftManager = GroupGiftManager()
    lateinit var giftDisplay: GiftDisplayFragment
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val groupId = intent.getStringExtra("key_group_id")
        groupId?.let { CurGroupChatDataCachePool.setCachedGroupId(it) }
        val title = TextView(this).apply {
            id = R.id.tvGroupChatTitle
            gravity = Gravity.CENTER
            textSize = 17f
            setTextColor(resources.getColor(R.color.groupchat_333333))
            setPadding(0, 30, 0, 30)
            setOnClickListener { GroupDetailActivity.start(this@GroupChatActivity, groupId ?: "", -1L) }
        }
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(container)
        })
        giftDisplay = GiftDisplayFragment().apply { setGiftManager(this@GroupChatActivity.giftManager) }
        supportFragmentManager.beginTransaction().add(container.id, giftDisplay).commitNow()
        lifecycleScope.launch {
            val req = ClientChat.GetGroupInfoReq.newBuilder().setBaseReq(VoiceGroupManager.buildBaseReqForGroup(groupId)).build()
            title.text = VoiceGroupService.request("getGroupInfo", req, ClientChat.GetGroupInfoResp.parser()).first?.groupInfo?.name
        }
    }

    /** A gift sent in the group: shown, merged into the bar's combo, or queued for the bar. */
    fun onGiftArrive(gift: BaseGiftData) {
        if (!giftDisplay.onGiftArrive(gift)) {
            giftManager.addGift(gift)
            giftDisplay.refreshGift()
        }
    }
}
