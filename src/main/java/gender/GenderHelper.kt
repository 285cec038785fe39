package gender

import com.dorvarex.girgir.profile.api.IUserService
import service.ServiceLocator

/** The logged-in user's gender (1 male). */
object GenderHelper {
    @JvmStatic
    fun isMale(): Boolean = ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.gender == 1

    /** Whether the logged-in user's gender is known (the gender-based recommendations need it). */
    @JvmStatic
    fun isEnabled(): Boolean = (ServiceLocator.find(IUserService::class.java)?.getCurrentUserInfo()?.gender ?: 0) != 0
}
