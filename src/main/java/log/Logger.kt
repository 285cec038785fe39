package log

import android.util.Log

/**
 * The app's log: every line goes to android.util.Log under its tag. Extra arguments fill the
 * message's format specifiers; a Throwable among them is logged with its stack trace.
 */
object Logger {

    @JvmStatic
    fun debug(tag: String, msg: String?, vararg args: Any?) = log(Log.DEBUG, tag, msg, args)

    @JvmStatic
    fun info(tag: String, msg: String?, vararg args: Any?) = log(Log.INFO, tag, msg, args)

    @JvmStatic
    fun warn(tag: String, msg: String?, vararg args: Any?) = log(Log.WARN, tag, msg, args)

    @JvmStatic
    fun error(tag: String, msg: String?, vararg args: Any?) = log(Log.ERROR, tag, msg, args)

    @JvmStatic
    fun d(tag: String, msg: String?, vararg args: Any?) = log(Log.DEBUG, tag, msg, args)

    @JvmStatic
    fun i(tag: String, msg: String?, vararg args: Any?) = log(Log.INFO, tag, msg, args)

    @JvmStatic
    fun w(tag: String, msg: String?, vararg args: Any?) = log(Log.WARN, tag, msg, args)

    @JvmStatic
    fun e(tag: String, msg: String?, vararg args: Any?) = log(Log.ERROR, tag, msg, args)

    private fun log(priority: Int, tag: String, msg: String?, args: Array<out Any?>) {
        val throwable = args.lastOrNull() as? Throwable
        val formatArgs = if (throwable != null) args.copyOf(args.size - 1) else args
        var text = msg ?: "null"
        if (formatArgs.isNotEmpty()) {
            text = try {
                String.format(text, *formatArgs)
            } catch (e: java.util.IllegalFormatException) {
                text + " " + formatArgs.joinToString()
            }
        }
        if (throwable != null) text += "\n" + Log.getStackTraceString(throwable)
        Log.println(priority, tag, text)
    }
}

/** The logger under the name some of the chat's files use. */
typealias MLog = Logger
