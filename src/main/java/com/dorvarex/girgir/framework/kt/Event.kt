package com.dorvarex.girgir.framework.kt

/** A value posted once through LiveData (a count change, a click). */
class Event<out T>(val content: T)

/** A value in a wrapper, so that posting the same value again still notifies. */
class ValueWrapper<out T>(val value: T)
