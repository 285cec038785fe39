package service

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's service registry: the Application registers one implementation per service
 * interface at start, and callers look it up by its interface. A lookup of a service that
 * nothing registered gives null.
 */
object ServiceLocator {

    class ServiceFinder internal constructor() {
        private val services = ConcurrentHashMap<Class<*>, Any>()

        fun <T : Any> register(serviceInterface: Class<T>, implementation: T) {
            services[serviceInterface] = implementation
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> getService(serviceInterface: Class<T>): T? = services[serviceInterface] as T?

        fun <T> find(serviceInterface: Class<T>): T? = getService(serviceInterface)

        fun <T> get(serviceInterface: Class<T>): T? = getService(serviceInterface)
    }

    @JvmField
    val finder = ServiceFinder()

    @JvmField
    val serviceFinder = finder

    @JvmField
    val instance = finder

    @JvmStatic
    fun <T : Any> register(serviceInterface: Class<T>, implementation: T) =
        finder.register(serviceInterface, implementation)

    @JvmStatic
    fun <T> getService(serviceInterface: Class<T>): T? = finder.getService(serviceInterface)

    @JvmStatic
    fun <T> find(serviceInterface: Class<T>): T? = finder.getService(serviceInterface)

    @JvmStatic
    fun <T> get(serviceInterface: Class<T>): T? = finder.getService(serviceInterface)
}
