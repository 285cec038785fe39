/*
 * Shows recommended rooms for the search screen as grid cells, each bound from one
 * RecommendRoomInfoForSearch item. The adapter creates holders from item_recommend_room, and bind
 * fills in the cover, title and formatted sid. Each bind attaches a click handler that enters the
 * room through IMediaCenter and logs an event through IHiido, both found at click time with
 * ServiceLocator. Each bind also starts a fresh background decode of a bundled SVGA asset into the
 * holder's live-status view. If either service is not registered, the safe calls skip it and the
 * click does nothing.
 */
package com.dorvarex.girgir.home.page.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.duowan.voice.videochat.api.IMediaCenter
import com.girgir.proto.nano.GirgirLiveplay
import com.dorvarex.girgir.framework.widget.adapters.BaseRecycleAdapter
import com.dorvarex.girgir.framework.widget.adapters.BaseViewHolder
import com.dorvarex.girgir.framework.widget.image.RoundCornerImageView
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.home.R
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import service.ServiceLocator
import tv.athena.util.taskexecutor.CoroutinesTask

class RecommendRoomAdapter(context: Context?) : BaseRecycleAdapter<GirgirLiveplay.RecommendRoomInfoForSearch>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recommend_room, parent, false))
    }

    inner class ViewHolder(itemView: View?) : BaseViewHolder(itemView) {
        private var rootLayout: RelativeLayout? = itemView?.findViewById(R.id.rl_root)
        private var cover: RoundCornerImageView? = itemView?.findViewById(R.id.rciv_cover)
        private var liveStatus: SVGAImageView? = itemView?.findViewById(R.id.svga_live_status)
        private var lock: ImageView? = itemView?.findViewById(R.id.iv_lock)
        private var title: TextView? = itemView?.findViewById(R.id.tv_title)
        private var sid: TextView? = itemView?.findViewById(R.id.tv_sid)
        private var liveStatusText: TextView? = itemView?.findViewById(R.id.tv_live_status)

        /**
         * Positions with no data item return before any view is touched, so a recycled cell keeps
         * its previous content and click handler.
         */
        override fun bind(position: Int) {
            val recommendRoom = getData(position) ?: return
            // The handler captures recommendRoom from this bind, so a recycled cell always opens
            // the room it was last bound to.
            rootLayout?.setOnClickListener {
                ServiceLocator.getService(IMediaCenter::class.java)?.enterRoom(this@RecommendRoomAdapter.context, "10", recommendRoom.sid)
                ServiceLocator.getService(IHiido::class.java)?.sendEvent("21103", "0001", "${recommendRoom.sid}")
            }
            cover?.loadRoundCornerImage(imgUrl = recommendRoom.imgUrl, placeholderResId = R.drawable.default_image_3_4)
            title?.text = recommendRoom.title
            // The sid is formatted through the room_info_id string resource, so that resource's
            // placeholder must accept the sid's type.
            sid?.text = context?.getString(R.string.room_info_id, recommendRoom.sid)
            // Runs on every bind, so scrolling triggers a new parse of the asset for each cell
            // that comes into view.
            liveStatus?.let { setLivingSVGAImage(it) }
        }
    }

    companion object {

        val TAG = "RecommendRoomAdapter"
    }

    /**
     * Builds a new SVGAParser per call and opens the asset stream inside the IO task, so the file
     * read and decode stay off the caller's thread.
     */
    private fun setLivingSVGAImage(svgaImageView: SVGAImageView) {
        val parser = SVGAParser(context)
        // decode the animation off the main thread, then play it on the view
        CoroutinesTask {
            parser.decodeFromInputStream(
                svgaImageView.context.assets.open("svga/search_living.svga"),
                "search_living",
                object : SVGAParser.ParseCompletion {
                    override fun onComplete(videoItem: SVGAVideoEntity) {
                        // post queues the drawable change and playback on the view's UI thread,
                        // whatever thread delivers the completion.
                        svgaImageView.post {
                            // With SVGAImageView, a loop count of 0 makes the animation repeat
                            // without end.
                            svgaImageView.loops = 0
                            svgaImageView.setImageDrawable(SVGADrawable(videoItem))
                            svgaImageView.startAnimation()
                        }
                    }

                    override fun onError() {
                    }
                },
                true
            )
        }.runOn(CoroutinesTask.IO).run()
    }
}
