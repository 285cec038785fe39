package com.dorvarex.girgir.im

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import appconfig.AppConfigLoader
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.mediapreview.PreviewActivity
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.im.ChatTest.Companion.openChat
import com.dorvarex.girgir.im.ChatTest.Companion.send
import com.dorvarex.girgir.im.ChatTest.Companion.sendVoicePhotoAndVideo
import com.dorvarex.girgir.im.ChatTest.Companion.waitUntil
import com.dorvarex.girgir.im.data.IMDataRepository
import com.dorvarex.girgir.im.data.db.relation.MsgWithUser
import com.dorvarex.girgir.im.data.entity.Msg
import com.dorvarex.girgir.im.ui.chat.ChatFragment
import com.dorvarex.girgir.mediaservice.api.IMediaService
import com.google.protobuf.nano.MessageNano
import com.irpcservice.DigitGroup
import com.irpcservice.IRPCService
import com.irpcservice.LocalRPCService
import com.irpcservice.Message
import com.irpcservice.RPCParam
import com.irpcservice.ServiceId
import com.norvino.voicegroup.detail.GroupDetailActivity
import com.syroren.im._internals.bridge.helper.P2PText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import server.PayChannel
import server.Server
import service.ServiceLocator
import java.io.File
import java.util.concurrent.TimeUnit

/** The chat's rows: each message shows as itself, on its sender's side, and its row's views do what the chat's handlers do. */
@RunWith(RobolectricTestRunner::class)
class ChatRowsTest {
    private val other = LocalRPCService()

    @After
    fun end() {
        other.logout()
        AppConfigLoader.init()
        StartTest.endConnection()
    }

    /** 10002's connection [other], logged in; gives the contents of the messages it receives. */
    private fun otherListens(): List<JSONObject> {
        val received = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
        other.connect()
        other.login(10002)
        other.addMessageListener(object : IRPCService.MessageListener {
            override fun onRecv(serviceId: ServiceId, msg: Message) {
                if (serviceId.functionName == "p2p") received += JSONObject(MessageNano.mergeFrom(P2PText(), msg.body.data).text)
            }
            override fun onRecv(serviceId: ServiceId, group: String, msg: Message) {}
            override fun onRecv(serviceId: ServiceId, group: DigitGroup, msg: Message) {}
        })
        return received
    }

    /** 10002 sends [content] (a message as the app writes it) to 10001; gives the message as 10001's chat holds it. */
    private fun otherSends(content: JSONObject, function: String = "sendP2P"): Msg {
        val uuid = content.optString("uuid").ifEmpty { "u-${System.nanoTime()}" }
        val p2p = P2PText().apply { receiver = 10001; this.uuid = uuid; text = content.put("uuid", uuid).toString() }
        other.rpc(RPCParam.Builder("hummer").setFuncName(function).setProtoData(MessageNano.toByteArray(p2p)).build(), { _, _, _ -> }, { _, _, _, _ -> })
        ShadowLooper.idleMainLooper()
        return IMDataRepository.getMsgsByUid(10002).last { it.uuid == uuid }
    }

    private fun fragment(chat: FragmentActivity) = chat.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()

    private fun position(chat: FragmentActivity, msg: Msg) =
        fragment(chat).getChatAdapter().snapshot().indexOfFirst { (it as? MsgWithUser)?.msg?.msgId == msg.msgId }

    /** The row of [msg] (the message of its id) in the chat's list, scrolled to and laid out. */
    private fun row(chat: FragmentActivity, msg: Msg): View {
        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        list.scrollToPosition(position(chat, msg))
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 6000)
        return list.findViewHolderForAdapterPosition(position(chat, msg))!!.itemView
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.tv_msg_content).text.toString()

    @Test
    fun aTextAVoiceAPhotoAndAVideoFromTheButtonsShowAsThemselvesOnTheirSides() {
        val received = otherListens()
        val chat = openChat(10002)
        val before = IMDataRepository.getMsgsByUid(10002).size
        send(chat, "看看这张照片")
        // A real picture; the video's first frame is its cover.
        val picture = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val video = File(chat.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "m.mp4")
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        sendVoicePhotoAndVideo(chat, "p.png", picture.toByteArray())
        try {
            waitUntil { received.size == 4 }
        } catch (e: AssertionError) {
            throw AssertionError("10002 received ${received.map { it.keys().asSequence().toList() }}", e)
        }
        // 10002 sends the same four back, as its app got them.
        received.forEachIndexed { i, content -> otherSends(JSONObject(content.toString()).put("uuid", "back-$i")) }
        ShadowLooper.idleMainLooper()

        val msgs = IMDataRepository.getMsgsByUid(10002).drop(before)
        for (sender in listOf(10001L, 10002L)) {
            // A text, a voice message, a photo, a video (the four may reach 10002 in another order).
            val mine = msgs.filter { it.senderUid == sender }.sortedBy { it.msgType }
            assertEquals(4, mine.size)
            // The user's own messages stand on the right, the other's on the left.
            assertTrue(mine.all { (row(chat, it).findViewById<View>(R.id.portraitImageView).left > 360) == (sender == 10001L) })
            assertEquals(listOf("看看这张照片", "语音 2″"), mine.take(2).map { text(row(chat, it)) })
            waitUntil { row(chat, mine[2]).findViewById<ImageView>(R.id.iv_image).drawable != null && row(chat, mine[3]).findViewById<ImageView>(R.id.iv_thumbnail).drawable != null }
        }
        assertTrue(msgs.last().videoInfo.coverUrl.isNotEmpty())
    }

    @Test
    fun aTapPlaysTheVoiceAndOpensTheVideoOrFirstPaysForAPaidOne() {
        otherListens()
        val chat = openChat(10002)
        send(chat, "你好")
        val voiceUrl = "https://cdn.example/im/10002/v.wav"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), ShadowMediaPlayer.MediaInfo(2000, 0))
        val voice = otherSends(JSONObject().put("text", "").put("audio", JSONObject().put("url", voiceUrl).put("duration", 2)))
        val media = ServiceLocator.get(IMediaService::class.java)!!
        val owner = fragment(chat).viewLifecycleOwner
        row(chat, voice).findViewById<View>(R.id.tv_msg_content).performClick()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(3 to "播放中 2″", media.audioPlayerState(owner) to text(row(chat, voice)))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(6 to "语音 2″", media.audioPlayerState(owner) to text(row(chat, voice)))

        val video = otherSends(JSONObject().put("text", "").put("video", JSONObject().put("url", "https://cdn.example/im/10002/v1.mp4").put("cover", "https://cdn.example/im/10002/c1.jpg")))
        row(chat, video).findViewById<View>(R.id.iv_thumbnail).performClick()
        assertEquals(PreviewActivity::class.java.name, shadowOf(chat.application).nextStartedActivity.component!!.className)
        assertEquals("https://cdn.example/im/10002/v1.mp4", PreviewActivity.mediaEntries.single().mediaUrl)

        // 10002's videos are paid for: the tap pays first (the channel answers paid here), then the preview opens.
        val orders = ArrayList<PayChannel.Order>()
        Server.state.user(10002)!!.put("videoPrice", 10)
        PayChannel.answer = { orders += it; true }
        try {
            val paid = otherSends(JSONObject().put("text", "").put("video", JSONObject().put("url", "https://cdn.example/im/10002/v2.mp4").put("cover", "")))
            assertTrue(paid.paidVideoRecordData.needShowVideoPaidFlag)
            row(chat, paid).findViewById<View>(R.id.iv_thumbnail).performClick()
            waitUntil { orders.isNotEmpty() && PreviewActivity.mediaEntries.single().mediaUrl.endsWith("v2.mp4") }
            assertEquals(Server.state.table("messages").last().optLong("id"), orders.single().amount)
            assertEquals(false, paid.paidVideoRecordData.needShowVideoPaidFlag)
        } finally {
            PayChannel.answer = { false }
            Server.state.user(10002)!!.remove("videoPrice")
        }
    }

    @Test
    fun aFamilyInviteOpensTheGroupsDetailPage() {
        otherListens()
        val chat = openChat(10002)
        send(chat, "周末有空吗")
        val invite = otherSends(JSONObject().put("text", "").put("group", JSONObject().put("id", 5001).put("inviter", 10002)))
        val row = row(chat, invite)
        assertEquals("邀请你加入家族\n家族号 5001", text(row))
        row.findViewById<View>(R.id.cl_groupchat_root).performClick()
        val detail = shadowOf(chat.application).nextStartedActivity
        assertEquals(GroupDetailActivity::class.java.name to "5001", detail.component!!.className to detail.getStringExtra("key_group_id"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aWithdrawnMessageAndTheReadReceiptTipReadAsWordsOnBothSides() {
        otherListens()
        AppConfigV2.load(JSONObject(File("src/main/assets/app_config.json").readText())
            .put("VIP_GUIDE_CONFIG", JSONObject().put("msg_read_guide_enable", true).put("msg_read_guide_time_second", 0)))
        val chat = openChat(10002)
        send(chat, "在吗")
        val sent = IMDataRepository.getMsgsByUid(10002).last()
        val at = position(chat, sent)
        row(chat, sent).findViewById<View>(R.id.contentFrameLayout).performLongClick()
        ((shadowOf(chat.application).latestPopupWindow.contentView as ViewGroup).getChildAt(1)).performClick()
        ShadowLooper.idleMainLooper()
        // The sender's tip stands where the message stood.
        assertEquals("你撤回了一条消息", text(row(chat, sent)))
        assertEquals(at, position(chat, sent))

        // The receiver's tip reads as its words, in their colour.
        otherSends(JSONObject().put("text", "等等").put("uuid", "u-back"))
        val tip = otherSends(JSONObject().put("uuid", "u-back"), "revokeP2P")
        val words = row(chat, tip).findViewById<TextView>(R.id.tv_msg_content).text as Spanned
        assertEquals("对方使用了撤回消息特权，开通会员解锁特权", words.toString())
        assertEquals(0xFF999999.toInt(), words.getSpans(0, words.length, ForegroundColorSpan::class.java).single().foregroundColor)

        // A text left unanswered: opening the chat again brings the read receipt tip, as words.
        send(chat, "还在吗")
        ServiceLocator.get(IIMChatService::class.java)!!.toChat(chat, 10002, ChatFrom.PROFILE)
        val again = StartTest.started() as FragmentActivity
        StartTest.save(again.window.decorView, File("target/chat_rows.png"))
        waitUntil { IMDataRepository.getMsgsByUid(10002).last().systemMsgInfo?.richTextContent != null }
        assertEquals("开通会员，了解对方是否已读信息", text(row(again, IMDataRepository.getMsgsByUid(10002).last())))
    }
}
