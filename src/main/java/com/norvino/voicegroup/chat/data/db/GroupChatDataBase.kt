/*
 * Opens one Room database per account, cached by uid, and routes its writable side through three
 * wrappers. The factory wraps each open helper, the helper wraps the writable database, and that
 * database wraps every statement it compiles in EncodeSupportSQLiteStatement, together with the
 * table name read from the SQL. The readable database and all other members pass through unchanged
 * by delegation.
 */
package com.norvino.voicegroup.chat.data.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.norvino.voicegroup.chat.data.db.dao.MsgDao
import com.norvino.voicegroup.chat.data.db.dao.SessionDao
import com.norvino.voicegroup.chat.data.db.dao.UserDao
import com.norvino.voicegroup.chat.data.db.security.EncodeSupportSQLiteStatement
import com.norvino.voicegroup.chat.data.entity.MsgType
import model.Message2
import model.Session2
import model.User2
import tv.athena.util.AppRuntime

/** The group chat's database, one per account; its statements encode the account columns. */
@Database(entities = [Message2::class, Session2::class, User2::class], version = 1, exportSchema = false)
@TypeConverters(MsgType.Converter::class)
abstract class GroupChatDataBase : RoomDatabase() {
    abstract fun msgDao(): MsgDao
    abstract fun sessionDao(): SessionDao
    abstract fun userDao(): UserDao

    companion object {
        /**
         * Holds one database per uid for the life of the process; entries are never removed.
         */
        private val instances = HashMap<Long, GroupChatDataBase>()

        /**
         * Synchronized so that two threads asking for the same uid cannot build two databases on
         * one file; for uid 42 the file is voice_group_chat_42.db.
         */
        @Synchronized
        fun getInstance(uid: Long): GroupChatDataBase = instances.getOrPut(uid) {
            Room.databaseBuilder(AppRuntime.getAppContext(), GroupChatDataBase::class.java, "voice_group_chat_$uid.db")
                .openHelperFactory(EncodeOpenHelperFactory(FrameworkSQLiteOpenHelperFactory()))
                .build()
        }
    }
}

/** Hands out databases whose insert and update statements go through EncodeSupportSQLiteStatement. */
private class EncodeOpenHelperFactory(private val factory: SupportSQLiteOpenHelper.Factory) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        EncodeOpenHelper(factory.create(configuration))
}

private class EncodeOpenHelper(private val helper: SupportSQLiteOpenHelper) : SupportSQLiteOpenHelper by helper {
    override fun getWritableDatabase(): SupportSQLiteDatabase = EncodeDatabase(helper.writableDatabase)
}

/**
 * Takes the table name from an insert or update, with or without an OR clause or backticks.
 * "INSERT OR REPLACE INTO `Message2` (...)" gives Message2, "UPDATE `User2` SET ..." gives User2,
 * and a DELETE or SELECT gives no match.
 */
private val WRITE_TABLE = Regex("^(?:INSERT(?: OR \\w+)? INTO|UPDATE(?: OR \\w+)?) `?(\\w+)`?", RegexOption.IGNORE_CASE)

/**
 * The SQL is trimmed before matching because the pattern is anchored at its start, so leading
 * whitespace would lose the table name.
 */
private class EncodeDatabase(private val db: SupportSQLiteDatabase) : SupportSQLiteDatabase by db {
    override fun compileStatement(sql: String): SupportSQLiteStatement =
        EncodeSupportSQLiteStatement(db.compileStatement(sql), WRITE_TABLE.find(sql.trim())?.groupValues?.get(1))
}
