/*
 * Holds two fixed integer values, FIRST as 1 and SECOND as 2.
 */
package app.config

object Codes {
    val FIRST = 1
    val SECOND = 2
}
