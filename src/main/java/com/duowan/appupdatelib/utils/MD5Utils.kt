/*
 * Hashes a file in 8 KB chunks, so a large APK is never held in memory whole.
 */
package com.duowan.appupdatelib.utils

import java.io.File
import java.io.IOException
import java.security.MessageDigest

object MD5Utils {
    /** The file's MD5 as lower-case hex. */
    @JvmStatic
    @Throws(IOException::class)
    fun getFileMD5String(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte prints as two zero-padded hex digits (byte 0x0A gives "0a"), so a 16-byte
        // digest yields 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
