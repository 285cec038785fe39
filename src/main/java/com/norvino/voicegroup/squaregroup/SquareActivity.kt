/*
 * Shows the group square as a RecyclerView of provider-drawn rows above a ListView of notices,
 * both filled once from SquareRepository's answer. The answer may arrive off the main thread, so
 * the views are set inside runOnUiThread. A null answer leaves both lists empty.
 */
package com.norvino.voicegroup.squaregroup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.MultipleItemRvAdapter
import com.norvino.voicegroup.R
import com.norvino.voicegroup.squaregroup.bean.SquareListEntity
import ui.groupchat.BannerProvider
import ui.groupchat.NoticeAdapter

/** The group square: its banners (drawn by [BannerProvider]) and its notices ([NoticeAdapter]), from the server. */
class SquareActivity : FragmentActivity() {
    /**
     * The adapter starts with no data, and only the banner provider is registered.
     */
    private val adapter = object : MultipleItemRvAdapter<SquareListEntity, BaseViewHolder>(null) {
        override fun getViewType(t: SquareListEntity) = t.type

        override fun registerItemProvider() {
            mProviderDelegate.registerProvider(BannerProvider())
        }
    }.apply { finishInitialize() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.groupchat_activity_square)
        findViewById<RecyclerView>(R.id.square_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        SquareRepository.getSquareInfo { resp ->
            resp ?: return@getSquareInfo
            runOnUiThread {
                // With no banners the list stays empty. The notices are still set. Type 1 is the
                // banner row.
                if (resp.bannersCount > 0) adapter.setNewData(listOf(SquareListEntity(1, resp.bannersList)))
                findViewById<ListView>(R.id.square_notice_list).adapter = NoticeAdapter(resp.noticesList)
            }
        }
    }

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, SquareActivity::class.java))
    }
}
