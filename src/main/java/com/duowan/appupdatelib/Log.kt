/*
 * Passes the update library's info, warning and error lines to the app's Logger; the
 * throwable-only error uses the throwable's message as its text.
 */
package com.duowan.appupdatelib

import log.Logger

/** The update library's log, written to the app's log. */
class Log private constructor() {
    companion object Default {
        fun i(tag: String, msg: String) = Logger.info(tag, msg)

        fun w(tag: String, msg: String) = Logger.warn(tag, msg)

        fun e(tag: String, msg: String) = Logger.error(tag, msg)

        fun e(tag: String, msg: String, t: Throwable) = Logger.error(tag, msg, t)

        fun e(tag: String, t: Throwable) = Logger.error(tag, t.message, t)
    }
}
