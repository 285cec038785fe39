// Stand-in for the Hummer IM SDK (not available): gives a fresh login token for a uid.
package com.syroren.im.model.auth

interface TokenProvider {
    fun getToken(uid: Long): ByteArray?
}
