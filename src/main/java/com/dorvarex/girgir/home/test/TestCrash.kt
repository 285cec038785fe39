/*
 * Test helpers that crash the app on purpose, either from a background thread or from a
 * main-thread ticker.
 */
package com.dorvarex.girgir.home.test

import android.content.Intent
import android.database.sqlite.SQLiteDiskIOException
import android.os.Handler
import android.os.Looper
import com.dorvarex.girgir.framework.protect.RescueStore
import java.util.LinkedList

object TestCrash {

    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }


    fun start2(intent: Intent) {
        // Runs before the thread starts, so it completes before the exception is thrown.
        RescueStore.prepare()
        Thread {
            throw SQLiteDiskIOException("xxxx")
        }.start()
    }

    // Ticks once a second and deliberately crashes on every fifth tick.
    private val ticker = object : Runnable {
        override fun run() {
            count++
            handler.postDelayed(this, 1000)
            // The next tick is posted before this division throws. With count at 5, the
            // ArithmeticException escapes run on the main looper.
            if (count % 5 == 0) {
                val result = 1 / 0
            }

        }
    }

    private var count = 0

    private val allocations = LinkedList<ByteArray>()

}
