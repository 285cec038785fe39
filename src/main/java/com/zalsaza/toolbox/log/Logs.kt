/*
 * LogUtil routes every level and alias to a d, i, w or e call on log.Logger. Its overloads that
 * take an object use that object's class simple name as the tag. Logger and GLog only forward info
 * and error to LogUtil.
 */
package com.zalsaza.toolbox.log

/**
 * The camera and filter library's log facades, all written to the app's log.Logger. An object
 * given as the tag is named by its class.
 */
object LogUtil {
    /**
     * Verbose messages are written at debug level.
     */
    @JvmStatic fun v(tag: String, msg: String) = log.Logger.d(tag, msg)
    @JvmStatic fun d(tag: String, msg: String) = log.Logger.d(tag, msg)
    @JvmStatic fun d(owner: Any, msg: String) = d(owner.javaClass.simpleName, msg)
    @JvmStatic fun i(tag: String, msg: String) = log.Logger.i(tag, msg)
    @JvmStatic fun info(tag: String, msg: String) = i(tag, msg)
    @JvmStatic fun debug(owner: Any, msg: String) = d(owner, msg)
    @JvmStatic fun error(tag: String, msg: String) = e(tag, msg)
    @JvmStatic fun w(tag: String, msg: String) = log.Logger.w(tag, msg)
    @JvmStatic fun e(tag: String, msg: String) = log.Logger.e(tag, msg)
    @JvmStatic fun e(owner: Any, msg: String) = e(owner.javaClass.simpleName, msg)
    @JvmStatic fun e(tag: String, msg: String, t: Throwable) = log.Logger.e(tag, msg, t)
    /**
     * Timing messages go out at info level, tagged with the owner's class name.
     */
    @JvmStatic fun logCost(owner: Any, msg: String) = i(owner.javaClass.simpleName, msg)
}

object Logger {
    @JvmStatic fun info(tag: String, msg: String) = LogUtil.i(tag, msg)
    @JvmStatic fun error(tag: String, msg: String) = LogUtil.e(tag, msg)
}

object GLog {
    @JvmStatic fun info(tag: String, msg: String) = LogUtil.i(tag, msg)
    @JvmStatic fun error(tag: String, msg: String) = LogUtil.e(tag, msg)
}
