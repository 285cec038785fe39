/*
 * Wraps a SupportSQLiteStatement and forwards each call to it. The one exception is bindString,
 * which may bind the AccountEncryptor encoding of a value in place of the value itself. The table
 * name given at construction decides which parameter positions are encoded. This happens at bind
 * time, so the stored parameter is already encoded when the statement runs.
 */
package com.norvino.voicegroup.chat.data.db.security

import android.util.Log
import androidx.sqlite.db.SupportSQLiteStatement
import crypto.AccountEncryptor
import log.Logger

/**
 * Statement wrapper that encodes the account-related string columns of the User, Session and Msg tables.
 */
class EncodeSupportSQLiteStatement(private val original: SupportSQLiteStatement,
                                   private val tableName: String?):SupportSQLiteStatement {
    override fun execute() {
        original.execute()
    }

    override fun executeInsert(): Long {
       return original.executeInsert()
    }

    override fun executeUpdateDelete(): Int {
        return original.executeUpdateDelete()
    }

    override fun simpleQueryForLong(): Long {
        return  original.simpleQueryForLong()
    }

    override fun simpleQueryForString(): String {
        return original.simpleQueryForString()
    }

    override fun bindNull(index: Int) {
        original.bindNull(index)
    }

    override fun bindLong(index: Int, value: Long) {
        original.bindLong(index, value)
    }

    override fun bindDouble(index: Int, value: Double) {
        original.bindDouble(index, value)
    }

    override fun bindString(index: Int, value: String?) {
        // Bind positions are 1-based. For User the 2nd and 7th parameters are encoded, for Session
        // the 2nd and for Msg the 10th. A null or any other table name encodes nothing, and only
        // string binds are ever changed.
        val isNeedCoding = when(tableName){
            "User" -> index == 2 || index == 7
            "Session" -> index == 2
            "Msg"->index == 10
            else->false
        }
        if (isNeedCoding){
            val newValue = AccountEncryptor.Companion.encode(value,true)
            // The original and encoded pair is written only when the AccountEncrypt tag is
            // loggable at DEBUG.
            if (Log.isLoggable("AccountEncrypt", Log.DEBUG)) {
                Logger.debug("AccountEncrypt","original:%s,encode:%s", value, newValue)
            }
            original.bindString(index,newValue)
        }else{
            original.bindString(index,value)
        }
    }

    override fun bindBlob(index: Int, value: ByteArray?) {
        original.bindBlob(index, value)
    }

    override fun clearBindings() {
        original.clearBindings()
    }

    override fun close() {
        original.close()
    }
}
