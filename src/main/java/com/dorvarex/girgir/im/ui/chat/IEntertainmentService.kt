/*
 * A service interface that opens the games home page from a given context.
 */
package com.dorvarex.girgir.im.ui.chat

import android.content.Context

/** The games pages. */
interface IEntertainmentService {
    fun jumpIntoGamesHome(context: Context)
}
