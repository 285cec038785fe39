// Stand-in for the Hummer IM SDK (not available): runs results and listener calls on the main thread.
package com.syroren.im._internals.bridge.helper

import android.os.Handler
import android.os.Looper
import com.syroren.im.Error
import com.syroren.im._internals.utility.CompletionCallback
import com.syroren.im._internals.utility.OnlineStatusCallback
import com.syroren.im.model.user.UserOnlineStatus

object HummerDispatch {
    fun interface RunOutActionVisitor {
        fun visit()
    }

    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Runs at once on the main thread, else posts there. */
    @JvmStatic
    fun runOnMainThread(visitor: RunOutActionVisitor) {
        if (Looper.myLooper() == Looper.getMainLooper()) visitor.visit() else main.post { visitor.visit() }
    }

    @JvmStatic
    fun runOnMainThreadAsync(visitor: RunOutActionVisitor) {
        main.post { visitor.visit() }
    }

    /** Code 0 is success; any other code fails with its description. */
    @JvmStatic
    fun dispatchCompletion(callback: CompletionCallback?, code: Int, desc: String?) {
        if (callback == null) return
        runOnMainThread { if (code == 0) callback.onSuccess() else callback.onFailed(Error(code, desc)) }
    }

    @JvmStatic
    fun dispatchOnlineStatus(
        callback: OnlineStatusCallback<Set<UserOnlineStatus>>?, statuses: Set<UserOnlineStatus>, code: Int, desc: String?
    ) {
        if (callback == null) return
        runOnMainThread { if (code == 0) callback.onSuccess(statuses) else callback.onFailed(Error(code, desc)) }
    }
}
