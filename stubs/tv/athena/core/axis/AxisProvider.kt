// Stand-in for the Athena Axis binder interface (not available): builds the implementation of a service.
package tv.athena.core.axis

interface AxisProvider<T> {
    fun buildAxisPoint(c: Class<T>): T
}
