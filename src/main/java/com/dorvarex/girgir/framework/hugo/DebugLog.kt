package com.dorvarex.girgir.framework.hugo

/** Marks a method whose calls are worth logging while debugging (see [DebugLogger]). */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class DebugLog
