package com.zalsaza.gpuimagefilter.utils

import java.util.concurrent.atomic.AtomicInteger

/**
 * Filter and parameter ids. setNext never moves the counter back, so ids already handed out or
 * loaded are not given again.
 */
object IdGenerator {
    private val nextId = AtomicInteger(1)
    private val nextParam = AtomicInteger(1)

    @JvmStatic fun next(): Int = nextId.getAndIncrement()
    @JvmStatic fun current(): Int = nextId.get()
    @JvmStatic fun setNext(next: Int) { nextId.accumulateAndGet(next, ::maxOf) }
    @JvmStatic fun nextParamId(): Int = nextParam.getAndIncrement()
}

/** The order of the next filter added to a chain; same rule as IdGenerator. */
object OrderCounter {
    private val nextOrder = AtomicInteger(1)

    @JvmStatic fun next(): Int = nextOrder.getAndIncrement()
    @JvmStatic fun setNext(next: Int) { nextOrder.accumulateAndGet(next, ::maxOf) }
}

/** A 64-bit token carried in a Message's two int arguments: arg1 the low half, arg2 the high half. */
object MessageTokens {
    @JvmStatic fun arg1Of(token: Long): Int = token.toInt()
    @JvmStatic fun arg2Of(token: Long): Int = (token ushr 32).toInt()
    @JvmStatic fun combine(high: Int, low: Int): Long = (high.toLong() shl 32) or (low.toLong() and 0xffffffffL)
}
