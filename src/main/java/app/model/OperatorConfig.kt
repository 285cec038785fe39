/*
 * Plain holder of two nullable operator settings, both null until set.
 */
package app.model

/**
 * 运营商配置
 */
class OperatorConfig {
    var cm: String? = null
    var ct: String? = null
}
