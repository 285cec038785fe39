/*
 * Gives VipHelper a second name; both names reach one object.
 */
package vip

typealias VipLevelHelper = VipHelper
