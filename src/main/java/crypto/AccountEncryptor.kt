package crypto

import android.util.Base64

/** Encodes account values before they are stored. */
class AccountEncryptor {
    companion object {
        /** [value] as Base64 of its UTF-8 bytes when [encode] is set; null and empty values stay as they are. */
        fun encode(value: String?, encode: Boolean): String? {
            if (!encode || value.isNullOrEmpty()) return value
            return Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }
}
