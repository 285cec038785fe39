/*
 * Fetches the short-video list from the server once and shows it one snapped full-screen page at a
 * time. The page in view plays through a single shared player that its item holder attaches to.
 * current holds the playing position and changes only once a holder is found; the snap-scroll
 * listener, the play icon and the holder callback's playNext all go through play. When a first
 * frame shows, the items after current go to the preloader. The player follows the activity:
 * paused on pause, started on resume once something has played, stopped on destroy.
 */
package com.duowan.voice.shortvideo.play

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.commonresource.util.FreeSpaceMonitor
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.im.ChatFrom
import com.dorvarex.girgir.im.IIMChatService
import com.dorvarex.girgir.profile.api.IUserService
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.duowan.voice.shortvideo.R
import com.duowan.voice.shortvideo.ShortVideoType
import com.duowan.voice.shortvideo.play.adapter.ShortVideoAdapter
import com.duowan.voice.shortvideo.preload.PreloadManager
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.IVideoChatService
import com.duowan.voice.videochat.api.VideoChatFrom
import com.girgir.proto.svc.liveplay.nano.GetShortVideoListReq
import com.girgir.proto.svc.liveplay.nano.GetShortVideoListResp
import log.Logger
import service.ServiceLocator

/**
 * The short-video list: the server's videos one per page, the one in view played through the
 * adapter's holder; the next ones are preloaded once it shows.
 */
class ShortVideoActivity : AppCompatActivity() {
    val adapter = ShortVideoAdapter(ShortVideoType.TYPE_HOME_LIST)
    private lateinit var recyclerView: RecyclerView
    /**
     * Created on first use, once the activity exists; this one instance is handed to every page's
     * holder.
     */
    private val player by lazy { ShortVideoPlayer(this) }
    /**
     * Stays -1 until the first play finds a holder; onResume checks it so nothing starts before a
     * video has been picked.
     */
    var current = -1
        private set

    private val callback = object : ShortVideoAdapter.VideoHolderCallback {
        // drop(current + 1) passes only the later items: with current 2 in a list of 5, items 3
        // and 4 are preloaded, and none when current is the last.
        override fun onFirstFrame() = PreloadManager.instance.startPreloadList(adapter.data.drop(current + 1))

        override fun playNext() {
            if (current + 1 < adapter.itemCount) play(current + 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sv_activity_short_video)
        recyclerView = findViewById(R.id.rv_short_video)
        recyclerView.layoutManager = LinearLayoutManager(this)
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(view: RecyclerView, state: Int) {
                val position = (view.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                // Acts only once scrolling stops on a fully visible page other than the playing
                // one; the position is -1 while no item is fully visible.
                if (state == RecyclerView.SCROLL_STATE_IDLE && position >= 0 && position != current) play(position)
            }
        })
        adapter.setOnItemChildClickListener { _, view, position -> onItemChildClick(view, position) }
        val request = RpcRequest().apply {
            serverName = "girgirShortVideo"
            functionName = "getShortVideoList"
            reqParam = GetShortVideoListReq()
        }
        GirGirRpcService.request<GetShortVideoListResp>(request, GetShortVideoListResp::class.java, { resp ->
            FreeSpaceMonitor.setFreeSpace(resp.freeVideoTimes)
            FreeSpaceMonitor.voucher = resp.voucherUuid
            adapter.setNewData(resp.videos.toList())
            // Posted so the first page's holder is laid out before play looks it up.
            recyclerView.post { play(0) }
        }, { code, message ->
            Logger.warn(TAG, "getShortVideoList failed $code $message")
            ToastUtil.showToast("$message")
        }, { Logger.error(TAG, "getShortVideoList error", it) })
    }

    private fun play(position: Int, retry: Boolean = true) {
        val item = adapter.getItem(position) ?: return
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as? ShortVideoAdapter.VideoItemHolder
        // With no holder laid out yet, it scrolls there and tries once more after the next layout.
        // A second miss gives up, so play cannot loop.
        if (holder == null) {
            recyclerView.scrollToPosition(position)
            if (retry) recyclerView.post { play(position, false) }
            return
        }
        current = position
        holder.attachPlayerAndPlay(player, item, adapter.shortVideoType, callback)
    }

    private fun onItemChildClick(view: View, position: Int) {
        val uid = adapter.getItem(position)?.uid ?: return
        when (view.id) {
            R.id.iv_item_avatar, R.id.ll_info ->
                ServiceLocator.find(IUserService::class.java)?.openProfileActivity(uid, context = this)
            R.id.ll_chat -> ServiceLocator.find(IIMChatService::class.java)?.toChat(this, uid, ChatFrom.HOME)
            R.id.layout_date -> ServiceLocator.find(IVideoChatService::class.java)
                ?.startVideoChat(this, uid, VideoChatFrom.INVITE_FROM_SHORT_VIDEO, BusinessType.VIDEO_1V1)
            R.id.icon_play -> play(position)
        }
    }

    override fun onResume() {
        super.onResume()
        if (current >= 0) player.start()
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player.stop()
    }

    companion object {
        private const val TAG = "ShortVideoActivity"
    }
}
