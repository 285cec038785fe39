package env

import com.dorvarex.girgir.framework.setting.Env

/**
 * The server environment the app talks to, chosen by [setup] at start from the system property
 * [ENV_PROPERTY] (TEST, DEV or PRODUCT); PRODUCT when it is not set.
 */
object EnvManager {
    const val ENV_PROPERTY = "girgir.env"

    @JvmField
    @Volatile
    var env: Env = Env.PRODUCT

    @JvmField
    val instance = this

    @JvmStatic
    fun getEnv(): Env = env

    @JvmStatic
    fun isTestEnv(): Boolean = env == Env.TEST

    /** Any environment but PRODUCT. */
    @JvmStatic
    fun isDebug(): Boolean = env != Env.PRODUCT

    @JvmStatic
    fun setup() {
        val name = System.getProperty(ENV_PROPERTY)
        env = Env.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: Env.PRODUCT
    }
}
