/*
 * Plain mutable holder of client settings, keys included; every field is a nullable string, null
 * until assigned.
 */
package app.model

/**
 * 客户端配置
 */
class SdkConfig {
    var appId: String? = null
    var appKey: String? = null
    var businessType: String? = null
    var clientType: String? = null
    var version: String? = null
    var format: String? = null
    var callback: String? = null
    var privateKey: String? = null
    var publicKey: String? = null
}
