// Stand-in for the YY crash-report SDK (not available): a plain builder of its report addresses.
package com.yy.sdk.crashreport

object CrashReport {
    class CrashReportBuilder {
        private var crashUrl: String? = null
        private var anrUrl: String? = null
        private var feedbackUrl: String? = null
        private var dauUrl: String? = null

        fun setCrashUrl(url: String) = apply { crashUrl = url }
        fun setAnrUrl(url: String) = apply { anrUrl = url }
        fun setFeedbackUrl(url: String) = apply { feedbackUrl = url }
        fun setDauUrl(url: String) = apply { dauUrl = url }
    }
}
