package com.dorvarex.girgir.revenue.api.videochat

import android.content.Context

/** The call's revenue dialogs. */
interface IVideoChatUIService {
    /** The user's income is frozen: the call cannot go on. */
    fun showRevenueFrozenDialog(context: Context, onConfirm: () -> Unit, onCancel: () -> Unit)
}
