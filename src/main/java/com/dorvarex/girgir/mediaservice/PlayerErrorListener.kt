/*
 * Always reports that no player error was handled.
 */
package com.dorvarex.girgir.mediaservice

object PlayerErrorListener {
    fun isErrorHandled(): Boolean {
        return false
    }
}
