package gender

import com.dorvarex.girgir.profile.api.IUserService
import service.ServiceLocator

/** The logged-in user's gender (1 male, 0 female). */
object GenderHelper {
    /** Whether the current user's VIP level reaches [level]. */
    @JvmStatic
    fun hasVipLevel(level: com.dorvarex.girgir.profile.api.UserVipLevel) = vip.VipHelper.hasVipLevel(level)

    @JvmStatic
    fun isMale(): Boolean = ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.gender == 1

    /** Whether the logged-in user's gender is known, man or woman (the gender-based recommendations need it). */
    @JvmStatic
    fun isEnabled(): Boolean = ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.gender in 0..1
}
