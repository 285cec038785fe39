package com.dorvarex.girgir.launchtasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * One step of the app's start. The tasks that run on the main thread run at once, in the order
 * given; the others run one after another on a launch thread, the highest priority first.
 */
abstract class AnchorTask(val name: String) : Runnable {

    abstract override fun run()

    open fun priority(): Int = 0

    open fun isRunOnMainThread(): Boolean = false

    companion object {
        private val launchThread = Executors.newSingleThreadExecutor { Thread(it, "anchor-task") }

        /** Runs [tasks]; the latch opens when the background ones are done. */
        @JvmStatic
        fun start(tasks: List<AnchorTask>): CountDownLatch {
            val (main, background) = tasks.partition { it.isRunOnMainThread() }
            main.forEach { it.run() }
            val done = CountDownLatch(background.size)
            background.sortedByDescending { it.priority() }.forEach { task ->
                launchThread.execute {
                    try {
                        task.run()
                    } catch (e: Throwable) {
                        log.Logger.error("AnchorTask", "${task.name} failed", e)
                    } finally {
                        done.countDown()
                    }
                }
            }
            return done
        }
    }
}
