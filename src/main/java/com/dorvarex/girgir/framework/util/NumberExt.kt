/*
 * Replaces a null Int or Long with zero.
 */
package com.dorvarex.girgir.framework.util

/** 0 for null. */
fun Int?.intOrZero(): Int = this ?: 0

/**
 * 0L for null.
 */
fun Long?.longOrZero(): Long = this ?: 0L
