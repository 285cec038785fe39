package servicelocator

/** The service lookup under its other name: the app's [service.ServiceLocator]. */
object ServiceLocator {
    fun <T> get(serviceInterface: Class<T>): T? = service.ServiceLocator.get(serviceInterface)
}
