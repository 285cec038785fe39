package cc.quicklogin.common.util

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The config response's transport encryption: Base64 (NO_WRAP) of a 12-byte IV followed by the
 * AES/GCM/NoPadding ciphertext (128-bit tag) of the UTF-8 text, under the AES-256 key
 * SHA-256(key string).
 */
object CryptoUtils {
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    /**
     * Gives "" when data is null or cannot be decrypted with key (the failure is logged), so a
     * caller that parses the result sees an empty text.
     */
    @JvmStatic
    fun decrypt(data: String?, key: String): String {
        if (data == null) return ""
        return try {
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
            String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: Exception) {
            SdkLogger.error("decrypt failed: $e")
            ""
        }
    }
}
