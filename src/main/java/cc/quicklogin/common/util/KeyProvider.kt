/*
 * Returns the system property's value when it is set, otherwise the built-in default key.
 */
package cc.quicklogin.common.util

/**
 * SDK 的传输密钥：取系统属性 quicklogin.sdk.key，未设置时用内置的默认值
 */
object KeyProvider {
    private const val PROPERTY = "quicklogin.sdk.key"
    private const val DEFAULT_KEY = "quick_login_sdk_transport_key"

    @JvmStatic
    fun getKey(): String = System.getProperty(PROPERTY) ?: DEFAULT_KEY
}
