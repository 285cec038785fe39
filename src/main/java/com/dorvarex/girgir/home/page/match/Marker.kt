/*
 * Declares an empty singleton object with no members or behavior.
 */
package com.dorvarex.girgir.home.page.match

object Marker {
}
