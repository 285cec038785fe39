// Stand-in for the Hummer IM SDK (not available): request ids, one after another.
package com.syroren.im._internals.utility

import java.util.concurrent.atomic.AtomicLong

object RequestIdGenerator {
    private val next = AtomicLong()

    @JvmStatic
    fun generate() = next.incrementAndGet()
}
