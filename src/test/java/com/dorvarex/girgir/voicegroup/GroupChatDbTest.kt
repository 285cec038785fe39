/*
 * Exercises the per-user group chat store through LocalDataSource under Robolectric. Each test
 * writes users, messages and sessions under a uid, then reads them back as pages, flows, report
 * context or raw rows. Every call goes through io, so Room queries run on Dispatchers.IO. The uid
 * passed to each call picks the data, so writes under one uid are expected to stay invisible under
 * another.
 */
package com.dorvarex.girgir.voicegroup

import account.AccountManager
import com.dorvarex.girgir.StartTest
import com.norvino.voicegroup.chat.data.db.GroupChatDataBase
import com.norvino.voicegroup.chat.data.db.LocalDataSource
import com.norvino.voicegroup.chat.data.entity.MsgType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import model.Message2
import model.Session2
import model.User2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The group chat's local database of the logged-in user. */
@RunWith(RobolectricTestRunner::class)
class GroupChatDbTest {
    /**
     * One instance serves every test; the tests pass the uid on each call and expect separate data
     * per uid.
     */
    private val db = LocalDataSource()

    @After
    fun end() = StartTest.endConnection()

    /**
     * Builds message i of a channel with id i and content m<i>, so msg(35) is newer than msg(34),
     * and msg(1, "c2") shares id 1 with msg(1) but lives in another channel.
     */
    private fun msg(i: Int, channel: String = "c1", sender: Long = 7L, type: MsgType = MsgType.TEXT) =
        Message2("u$channel$i", i.toLong(), channel, sender, type, "m$i", 0, 1000L + i, "", "acc$sender")

    /** Room keeps its queries off the main thread. */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun messagesPageByChannelAndSessionsFlowWithTheirLastMessage() {
        StartTest.logIn()
        val uid = AccountManager.getUid()
        io {
            db.insertAndUpDataUsers(arrayListOf(User2(7L, "acc7", "七")), uid)
            db.insertMsgs(ArrayList((1..35).map { msg(it) } + msg(1, "c2")), uid)
            db.insertNewSession(Session2("c1", "acc", "g1", "家族"), uid)
            db.upDataMsg(msg(35).copy(content = "edited"), uid)
        }
        // The first page holds 30 of the 35 c1 messages, newest first (the edited 35, then 34),
        // and the c2 message stays out.
        val page = io { db.getMsgsWithUserByChannelId("c1", uid).first() }.items
        assertEquals(30, page.size)
        assertEquals(listOf("edited", "m34"), page.take(2).map { it.msg.content })
        assertEquals("七", page.first().user!!.nickName)
        // lastMsg and the session flow both see the text written by upDataMsg, not the text first
        // inserted.
        assertEquals(35L, io { db.lastMsg("c1", uid) }!!.msgId)
        val sessions = io { db.getSessionsWithLastMsgFlow(uid).first() }
        assertEquals("edited", sessions.single { it.session.sessionChannel == "c1" }.lastMsg!!.content)
        // Another account's store is its own.
        assertNull(io { db.lastMsg("c1", uid + 1) })
    }

    @Test
    fun theReportContextTakesTheSendersTextsAroundAMessage() {
        val uid = 90001L
        io {
            db.insertMsgs(arrayListOf(msg(1), msg(2, type = MsgType.GIFT), msg(3), msg(4, sender = 8L), msg(5), msg(6, type = MsgType.EMOJI)), uid)
        }
        // Around id 5 for sender 7, only 3 and 1 count before it, newest first, since 2 is a gift
        // and 4 is another sender's; after it only 6, an emoji, counts.
        assertEquals(listOf(3L, 1L), io { db.findReportMsgFromUuidBefore("c1", 5L, 7L, uid) }.map { it.msgId })
        assertEquals(listOf(6L), io { db.findReportMsgFromUuidLast("c1", 5L, 7L, uid) }.map { it.msgId })
    }

    @Test
    fun accountColumnsAreStoredEncoded() {
        val uid = 90002L
        io { db.insertAndUpDataUsers(arrayListOf(User2(7L, "acc7", "七", "", 0, 0, "inv")), uid) }
        val raw = io {
            // Reads the User table through Room's open helper, bypassing LocalDataSource, to see
            // the values as stored.
            GroupChatDataBase.getInstance(uid).openHelper.readableDatabase.query("SELECT account, nickName, inviterAccount FROM User").use {
                it.moveToFirst(); listOf(it.getString(0), it.getString(1), it.getString(2))
            }
        }
        // Only account and inviterAccount differ from what was written; nickName keeps its plain
        // text.
        assertEquals(listOf("YWNjNw==", "七", "aW52"), raw)
    }
}
