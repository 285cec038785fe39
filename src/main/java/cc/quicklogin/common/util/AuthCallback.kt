/*
 * Callback interface with one method that receives an auth string.
 */
package cc.quicklogin.common.util

/**
 * 接收配置接口下发的 auth
 */
interface AuthCallback {
    fun setAuth(auth: String)
}
