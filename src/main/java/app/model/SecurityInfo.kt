/*
 * Plain holder of two nullable security switch values, null until set.
 */
package app.model

/**
 * 安全配置开关
 */
class SecurityInfo {
    var mas: String? = null
    var maa: String? = null
}
