/*
 * Runs each background job of the update library on the app's TaskRunner.
 */
package com.duowan.appupdatelib.utils

import task.TaskRunner

object ThreadPoolUtils {
    @JvmStatic
    fun execute(runnable: Runnable) = TaskRunner.execute({ runnable.run() })
}
