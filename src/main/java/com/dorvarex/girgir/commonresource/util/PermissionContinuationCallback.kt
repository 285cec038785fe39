/*
 * Turns PermissionDialogUtil's three outcomes into a suspended coroutine's result by resuming the
 * continuation with the matching Permission value.
 */
package com.dorvarex.girgir.commonresource.util

import kotlinx.coroutines.CancellableContinuation

class PermissionContinuationCallback : PermissionDialogUtil.Callback {

    /**
     * Must be assigned before any callback fires; a callback arriving before that throws because
     * of lateinit.
     */
    lateinit var continuation: CancellableContinuation<Permission>

    override fun onSuccess() {
        continuation.resume(Permission.GRANT, null)
    }

    override fun onCancel() {
        continuation.resume(Permission.CANCEL, null)
    }

    override fun onNeverAskAgain() {
        continuation.resume(Permission.NEVER_ASK, null)
    }
}
