// Stand-in for the Athena util SDK's digest helpers (not available): MD5 as lowercase hex, of a file (卵) or of a text's UTF-8 bytes (ﴦ).
package tv.athena.util.encode

import java.io.File
import java.security.MessageDigest

object ufdc5_2 {
    @JvmStatic
    fun 卵(file: File): String = hex(MessageDigest.getInstance("MD5").also { md -> file.inputStream().use { md.update(it.readBytes()) } }.digest())

    @JvmStatic
    fun ﴦ(text: String): String = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
