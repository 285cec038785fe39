package com.dorvarex.girgir.im

import android.view.View
import com.dorvarex.girgir.R
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.im.ChatTest.Companion.openChat
import com.dorvarex.girgir.im.ChatTest.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.Server
import java.io.File

/** What the chat shows from the server's answers: the activity banner, the invisible state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChatServerPartsTest {

    @After
    fun end() = StartTest.endConnection()

    @Test
    fun theChatsBannerShowsTheSeededActivityAndItsTapOpensItsPage() {
        val chat = openChat(10002)
        waitUntil { chat.findViewById<View>(R.id.im_activities_banner_container).isShown }
        val page = chat.findViewById<ConvenientBanner<*>>(R.id.im_activities_banner).getChildAt(0)
        assertEquals("https://img.example/im/31.png", page.tag)
        page.performClick()
        assertEquals("https://page.example/im/31", shadowOf(chat.application).nextStartedActivity.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aUserInvisibleOnTheServerShowsInvisibleInTheChat() {
        val row = Server.state.user(10002)!!.put("invisible", true)
        try {
            val chat = openChat(10002)
            val mark = chat.findViewById<View>(R.id.iv_user_hide_online_status)
            waitUntil { mark.isShown }
            StartTest.save(chat.window.decorView, File("target/chat-invisible.png"))
        } finally {
            row.remove("invisible")
        }
    }
}
