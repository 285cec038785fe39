/*
 * Runs one visit to a room. onCreate reads the sid, registers the page with ZeusRoom, adds the
 * components once and then sets up the observers. The link status becoming LIVING starts a single
 * media join, and a password request shows a prompt whose answer retries the join. A punish notice
 * holds the page open until its button is pressed. onDestroy leaves the room and its media only
 * when the page is really finishing.
 */
package com.duowan.voice.room

import android.content.Context
import android.content.Intent
import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import account.AccountManager
import com.dorvarex.girgir.framework.platform.BaseActivity
import com.dorvarex.girgir.orderreview.PunishNoticeEvent
import com.duowan.voice.room.banner.BannerComponent
import com.duowan.voice.room.bottom.BottomBtnComponent
import com.duowan.voice.room.more.MoreOptionComponent
import com.duowan.voice.room.operate.OpJoinRoom
import com.duowan.voice.room.operate.RoomConsole
import com.duowan.voice.room.roominfo.RoomInfoComponent
import com.duowan.voice.room.roomlink.RoomLinkComponent
import com.duowan.voice.room.roomuserinfo.RoomUserInfoComponent
import com.duowan.voice.videochat.R
import com.duowan.voice.videochat.api.BusinessType
import com.duowan.voice.videochat.api.ChatParams
import com.duowan.voice.videochat.api.LinkStatus
import com.duowan.voice.videochat.api.RoomFrom
import com.duowan.voice.zeus.ThunderManager
import com.duowan.voice.zeus.ZeusRoom
import com.duowan.voice.zeus.ZeusSession
import kotlinx.coroutines.launch
import log.Logger
import tv.athena.annotation.MessageBinding
import tv.athena.core.sly.Sly

/**
 * The voice room page: holds the room's components, joins the room given by the intent (asking for
 * the password of a locked room; without one it is the anchor's prepare page), joins its media once
 * in, and leaves both when it closes.
 */
class VoiceRoomActivity : BaseActivity() {
    /**
     * 0 means the anchor's prepare page; after the media join it holds the session's sid, which
     * onDestroy then leaves.
     */
    private var sid = 0L
    /**
     * Keeps the media join to once, even though LIVING may be posted again.
     */
    private var mediaJoined = false
    /** The refusal's notice, which holds the page until its button. */
    private var notice: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.room_activity_voice)
        sid = intent.getLongExtra(SID_KEY, 0L)
        ZeusRoom.setActivityListener { this }
        ZeusRoom.updateChatParams(ChatParams(sid, BusinessType.LIVE_ROOM_5, roomFrom = RoomFrom.fromValue(intent.getStringExtra(FROM_KEY))))
        // On recreation the fragment manager restores the components itself, so adding them again
        // would duplicate them.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.room_info_container, RoomInfoComponent())
                .add(R.id.room_main_container, RoomLinkComponent())
                .add(R.id.room_main_container, BannerComponent())
                .add(R.id.room_main_container, MoreOptionComponent())
                .add(R.id.room_bottom_container, BottomBtnComponent())
                .add(RoomUserInfoComponent(), null)
                .commitNow()
        }
        // Needed for onPunishNotice to receive events; onDestroy unsubscribes.
        Sly.subscribe(this)
        RoomConsole.joinFailedUid.safeSetValue(0L) // a failure of an earlier join is no news to this page
        // A refusal's notice comes right after its failure: the page then closes by the notice's button.
        RoomConsole.joinFailedUid.observe(this) { if (it == AccountManager.getUid()) window.decorView.post { if (notice == null) finish() } }
        // The media join waits until the link status becomes LIVING; any later LIVING values are
        // ignored through joinMedia's flag.
        ZeusRoom.linkStatus.observe(this) { if (it == LinkStatus.LIVING) joinMedia() }
        // Each password request shows a new prompt; collection stops with the page's lifecycle
        // scope.
        lifecycleScope.launch { ZeusRoom.needPasswordFlow.collect { askPassword() } }
        if (sid != 0L) join(null) // none: the anchor's prepare page, which enters their channel once live
    }

    /**
     * password is null on the first try; the prompt passes in the typed one.
     */
    private fun join(password: String?) {
        lifecycleScope.launch { OpJoinRoom.joinRoom(password) }
    }

    private fun joinMedia() {
        if (mediaJoined) return
        mediaJoined = true
        // Takes the session's sid, so a page opened with sid 0 still joins, and later leaves, the
        // media of the channel it ended up in.
        sid = ZeusSession.sid
        lifecycleScope.launch {
            // runCatching keeps a failed media join from throwing out of the coroutine; its
            // outcome is only logged.
            val result = runCatching { ThunderManager.joinRoom("", sid, AccountManager.getUid()) }
            Logger.info(TAG, "media joinRoom $sid result=$result")
        }
    }

    private fun askPassword() {
        // Digits only, masked as a password.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        // Not cancelable: the user must either retry with a password or close the page.
        AlertDialog.Builder(this)
            .setTitle(R.string.room_password_title)
            .setView(input)
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> join(input.text.toString()) }
            .setNegativeButton(R.string.room_password_cancel) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    @MessageBinding
    fun onPunishNotice(event: PunishNoticeEvent) {
        // Storing the notice makes the join-failure observer leave the closing to this button
        // instead of finishing the page at once.
        notice = AlertDialog.Builder(this)
            .setTitle(event.title)
            .setMessage(event.content)
            .setPositiveButton(R.string.room_password_confirm) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    override fun onDestroy() {
        Sly.unsubscribe(this)
        // A configuration change destroys the page without finishing it, so the room subscription
        // and the media are kept in that case.
        if (isFinishing) {
            RoomConsole.unsubscribe()
            ThunderManager.leaveRoom(sid)
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "VoiceRoomActivity"
        const val SID_KEY = "sid"
        const val FROM_KEY = "from"

        fun start(context: Context, from: String, sid: Long) {
            val intent = Intent(context, VoiceRoomActivity::class.java).putExtra(SID_KEY, sid).putExtra(FROM_KEY, from)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
