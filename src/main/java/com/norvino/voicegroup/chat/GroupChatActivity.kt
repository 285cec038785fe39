package com.norvino.voicegroup.chat

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.norvino.voicegroup.gift.GiftDisplayFragment
import com.norvino.voicegroup.gift.bean.BaseGiftData

/** The group chat screen of the group the intent's key_group_id names (the user's group): holds the gift display bar; gifts it does not take wait in [giftManager]. */
class GroupChatActivity : FragmentActivity() {
    val giftManager = GroupGiftManager()
    lateinit var giftDisplay: GiftDisplayFragment
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("key_group_id")?.let { CurGroupChatDataCachePool.setCachedGroupId(it) }
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        giftDisplay = GiftDisplayFragment().apply { setGiftManager(this@GroupChatActivity.giftManager) }
        supportFragmentManager.beginTransaction().add(container.id, giftDisplay).commitNow()
    }

    /** A gift sent in the group: shown, merged into the bar's combo, or queued for the bar. */
    fun onGiftArrive(gift: BaseGiftData) {
        if (!giftDisplay.onGiftArrive(gift)) {
            giftManager.addGift(gift)
            giftDisplay.refreshGift()
        }
    }
}
