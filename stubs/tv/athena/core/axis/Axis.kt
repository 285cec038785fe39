// Stand-in for the Athena Axis service lookup (not available): looks services up in the app's ServiceLocator.
package tv.athena.core.axis

import service.ServiceLocator

object Axis {
    @JvmStatic
    fun <T> getService(serviceInterface: Class<T>): T? = ServiceLocator.getService(serviceInterface)
}
