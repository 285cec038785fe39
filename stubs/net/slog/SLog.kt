// Stand-in for the slog logging facade (not available): loggers come from the bound factory.
package net.slog

object SLog {
    @Volatile
    private var binder: SLogBinder? = null

    @JvmStatic
    fun bind(binder: SLogBinder) {
        this.binder = binder
    }

    /** The bound factory's logger for [name]; null before bind. */
    @JvmStatic
    fun getLogger(name: String): SLogger? = binder?.getILoggerFactory()?.getLogger(name)
}
