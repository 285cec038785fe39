/*
 * Every enable flag defaults to false, so each guide and tip stays off unless configured on; the
 * numeric limits otherwise keep their defaults.
 */
package com.dorvarex.girgir.im.data.entity

/** 会员引导配置（字段名同配置下发的键）：已读引导和会员到期提示 */
@Suppress("PropertyName")
class VipGuideConfig {
    var msg_read_guide_enable: Boolean = false
    var msg_read_guide_time_second: Int = 120
    var msg_read_guide_show_time_per_day: Int = 1
    var vip_before_expire_tips_enable: Boolean = false
    var vip_before_expire_tips_day: Int = 3
    var vip_after_expire_tips_enable: Boolean = false
    var vip_after_expire_tips_day: Int = 3
    var session_top_guide_enable: Boolean = false
    var session_top_guide_intimacy: Int = 20
    var session_top_guide_show_time_per_day: Int = 1
}
