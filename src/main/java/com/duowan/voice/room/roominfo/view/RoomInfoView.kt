/*
 * Holds both the live header and the prepare page in one view, switched by showLivingView and
 * showPrepareView, and sends every tap to a single listener. Data comes in through the update
 * calls, initTab, loadCover and setTitle. Taps go out with values the view holds: the owner uid
 * from updateOwnerInfo, the room type from initTab's list, or the typed title.
 */
package com.duowan.voice.room.roominfo.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.widget.tab.TabContainer
import com.duowan.voice.videochat.R
import com.duowan.voice.zeus.ZeusRoom

/**
 * The room's header while it is live (title, id, owner and whether the user follows them) and the
 * anchor's prepare page (room type tabs, camera preview, cover, title, beauty, terms, start).
 */
class RoomInfoView(context: Context) : FrameLayout(context) {
    interface RoomInfoClickListener {
        fun onTabSelect(index: Int)
        fun onRoomSelectTypeChanged(liveBzType: Int)
        fun onRoomInfoClick()
        fun onBeautyClick()
        fun onPrepareCloseClick()
        fun onPrepareCoverClick()
        fun onPrepareTitleClick()
        fun onRoomOwnerClick(uid: Long)
        fun onRoomProtocolClick()
        fun onStartLiveClick(title: String)
    }

    /**
     * Until setActionListener is called, taps are dropped by the null-safe calls.
     */
    private var listener: RoomInfoClickListener? = null
    /**
     * Zero until updateOwnerInfo runs; an owner tap sends this value.
     */
    private var ownerUid = 0L
    private var roomTypes: List<Int> = emptyList()
    private val titleInput: EditText

    init {
        // Inflates with attachToRoot true, so the lookups below find children of this view.
        LayoutInflater.from(context).inflate(R.layout.room_info_view, this, true)
        titleInput = findViewById(R.id.room_prepare_title)
        findViewById<TextView>(R.id.room_info_title).setOnClickListener { listener?.onRoomInfoClick() }
        findViewById<View>(R.id.room_info_owner).setOnClickListener { listener?.onRoomOwnerClick(ownerUid) }
        findViewById<View>(R.id.room_prepare_close).setOnClickListener { listener?.onPrepareCloseClick() }
        findViewById<View>(R.id.room_prepare_cover).setOnClickListener { listener?.onPrepareCoverClick() }
        titleInput.setOnClickListener { listener?.onPrepareTitleClick() }
        findViewById<View>(R.id.room_prepare_beauty).setOnClickListener { listener?.onBeautyClick() }
        findViewById<View>(R.id.room_prepare_protocol).setOnClickListener { listener?.onRoomProtocolClick() }
        findViewById<View>(R.id.room_prepare_start).setOnClickListener { listener?.onStartLiveClick(titleInput.text.toString()) }
        // Tells the listener the index first, then the type at that index; initTab must have set a
        // list that covers every tab, e.g. types [5, 6] makes tab 1 report type 6.
        findViewById<TabContainer>(R.id.tabContainer).onTabSelect = { index ->
            listener?.onTabSelect(index)
            listener?.onRoomSelectTypeChanged(roomTypes[index])
        }
    }

    fun setActionListener(listener: RoomInfoClickListener) {
        this.listener = listener
    }

    /**
     * After either call, exactly one of the two containers is visible.
     */
    fun showLivingView() {
        findViewById<View>(R.id.room_info_living).visibility = VISIBLE
        findViewById<View>(R.id.room_info_prepare).visibility = GONE
    }

    fun showPrepareView() {
        findViewById<View>(R.id.room_info_living).visibility = GONE
        findViewById<View>(R.id.room_info_prepare).visibility = VISIBLE
    }

    fun updateChannelInfo(roomId: Long, title: String) {
        findViewById<TextView>(R.id.room_info_title).text = title
        // The id is formatted into the room_info_id string rather than shown raw.
        findViewById<TextView>(R.id.room_info_id).text = context.getString(R.string.room_info_id, roomId)
    }

    /** The owner by their name in the room's channel info (their uid until it has come). */
    fun updateOwnerInfo(uid: Long) {
        ownerUid = uid
        // Channel info is used only when its owner matches uid, so info about another owner is
        // ignored.
        val owner = ZeusRoom.roomInfo.value?.channelInfo?.owner?.takeIf { it.uid == uid }
        // Falls back to the uid when no owner matches or the nickname is empty: uid 42 with an
        // empty name shows "42".
        findViewById<TextView>(R.id.room_info_owner).text = owner?.nickName?.takeIf { it.isNotEmpty() } ?: uid.toString()
    }

    fun updateFollowStatus(followed: Boolean) {
        findViewById<TextView>(R.id.room_info_follow).setText(if (followed) R.string.room_info_followed else R.string.room_info_follow)
    }

    fun initTab(types: List<Int>) {
        // Kept so a tab index can be mapped back to its type value.
        roomTypes = types
        // Each label is room_mode_name formatted with the type value, in the same order as types.
        findViewById<TabContainer>(R.id.tabContainer).setTabs(types.map { context.getString(R.string.room_mode_name, it) })
    }

    /** Without a camera preview ([noPreview]) there is no beauty to set. */
    fun onSelectTypeChange(noPreview: Boolean) {
        findViewById<View>(R.id.room_prepare_beauty).visibility = if (noPreview) GONE else VISIBLE
    }

    /**
     * Null when the layout has no such view.
     */
    fun getPreview(): ViewGroup? = findViewById(R.id.room_prepare_preview)

    fun loadCover(cover: String) = GlideUtilsKt.loadImage(findViewById<ImageView>(R.id.room_prepare_cover), cover)

    fun setTitle(title: String) = titleInput.setText(title)

    /** The title was refused: it is cleared, and the hint says so. */
    fun bannedTitle() {
        titleInput.setText("")
        titleInput.setHint(R.string.room_prepare_title_banned)
    }
}
