/*
 * Plain holder of an app's identity fields, each null until set.
 */
package app.model

/**
 * 应用信息：appId/appKey 与包名、签名 md5、应用名、版本
 */
class AppInfo {
    var appId: String? = null
    var appKey: String? = null
    var pname: String? = null
    var pmd5: String? = null
    var aname: String? = null
    var aversion: String? = null
}
