package turnover.report

/** Where the turnover calls' return codes go; nothing is reported while [reporter] is null. */
object ReporterHolder {
    interface Reporter {
        fun reportReturnCode(scode: Int, uri: String, timeConsumption: Long, code: String)
    }

    @JvmField
    var reporter: Reporter? = null

    fun reportPrefix() = "turnover"
}
