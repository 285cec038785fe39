// Stand-in for the Athena service-registration annotation (not available): names the interface a class implements.
package tv.athena.annotation

import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceRegister(val serviceInterface: KClass<*>)
