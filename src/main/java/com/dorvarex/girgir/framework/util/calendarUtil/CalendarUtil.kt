package com.dorvarex.girgir.framework.util.calendarUtil

/** Calendar reminders; [init] names the calendar account they are kept under. */
object CalendarUtil {
    var accountName = ""
        private set

    @JvmStatic
    fun init(accountName: String) {
        this.accountName = accountName
    }
}
