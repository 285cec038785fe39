package com.dorvarex.girgir.personal

import com.dorvarex.girgir.personal.api.IPersonalService
import com.dorvarex.girgir.url.UrlProviderService
import com.dorvarex.girgir.url.api.IUrlProviderService
import com.girgir.proto.nano.GirgirUser
import service.ServiceLocator
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 个人页服务：个人页的 url、新用户判断、支持的资料项 */
class PersonalService : IPersonalService {

    override fun addUrlProvider() = ServiceLocator.register(IUrlProviderService::class.java, UrlProviderService())

    /** Registered on today's date, in the device's time zone. */
    override fun isNewUser(userInfo: GirgirUser.UserInfo): Boolean =
        Instant.ofEpochMilli(userInfo.registerTime).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()

    override fun isAboutMeProfileItemTypeSupport(type: Int) = type in SUPPORTED_ITEM_TYPES

    companion object {
        /** 资料项 type：职业 */
        const val ITEM_TYPE_OCCUPATION = 16

        /** The profile items the profile page shows and edits. */
        private val SUPPORTED_ITEM_TYPES = setOf(ITEM_TYPE_OCCUPATION)
    }
}
