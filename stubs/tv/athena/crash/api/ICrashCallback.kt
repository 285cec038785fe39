// Stand-in for the Athena crash-report SDK (not available): the callbacks run around a crash.
package tv.athena.crash.api

interface ICrashCallback {
    fun preCrashCallback(isFinished: Boolean, crashInfo: String?, extraInfo1: String?, extraInfo2: String?)
    fun crashCallback(crashInfo: String?, isFinished: Boolean, extraInfo1: String?, extraInfo2: String?, extraInfo3: String?)
    fun afterCrashCallback(crashInfo: String?, isFinished: Boolean, extraInfo1: String?, extraInfo2: String?, extraInfo3: String?)
}
