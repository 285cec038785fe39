/*
 * Holds one config flag, which stays off until the config sets it.
 */
package com.dorvarex.girgir.im.config

/** 会员特权开关（配置 VIP_PRIVILEGE_SWITCH）：可否撤回消息 */
class VipPrivilegeSwitch {
    var msgWithdrawSwitch: Boolean = false
}
