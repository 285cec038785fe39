/*
 * Sends home-screen analytics events through the IHiido service that ServiceLocator finds. Each
 * method picks a fixed event id and sub-id, adds optional values, and calls sendEvent. If no
 * IHiido is registered, the safe call skips the report without error. The methods share no state,
 * so they can be called in any order.
 */
package com.dorvarex.girgir.home.utils

import com.girgir.proto.nano.GirgirUser
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.login.util.LoginInfoHelper
import com.dorvarex.girgir.profile.api.IUserService
import service.ServiceLocator
import com.yy.hiidostatis.defs.obj.Property

/**
 * 首页相关打点上报
 */
object HomeHiidoReporter {

    /**
     * 20102注册来源
     * 0001 | isFromRegister，登录用户的uid
     */
    fun reportRegisterSource(isFromRegister: String) {

        // The logged-in user's uid goes with the flag as a second string value.
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("20102", "0001", isFromRegister, LoginInfoHelper.uid().toString())
    }

    /**
     * 20110
     * key1 | 登录用户的性别，取不到时为-1
     * key2 | userInfo的性别
     */
    fun reportGenderPair(userInfo: GirgirUser.UserInfo) {
        val property = Property()
        val finder = ServiceLocator.finder
        // Falls back to -1 when the user service is not registered or the current user info is
        // null.
        val myGender = finder.get(IUserService::class.java)?.getCurrentUserInfo()?.gender ?: -1
        property.putString("key1", myGender.toString())
        property.putString("key2", userInfo.gender.toString())
        // Unlike the other reports, this one sends its values as named keys in a Property.
        finder.get(IHiido::class.java)?.sendEvent("20110", "0001", property)
    }

    fun reportEvent20112() {
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("20112", "0001")
    }

    fun reportUserCard(uid: String) {
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("58054", "0001", uid)
    }

    /**
     * Shares event 51002 with reportSwitchOn; only the value differs, "0" here and "1" there.
     */
    fun reportSwitchOff() {
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("51002", "0001", "0")
    }

    fun reportEvent51001() {
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("51001", "0001")
    }

    /**
     * This is the only report here that uses sub-id "0002".
     */
    fun reportUserAction51003(uid: String) {
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("51003", "0002", uid)
    }

    fun reportSwitchOn() {
        ServiceLocator.finder.get(IHiido::class.java)
            ?.sendEvent("51002", "0001", "1")
    }
}
