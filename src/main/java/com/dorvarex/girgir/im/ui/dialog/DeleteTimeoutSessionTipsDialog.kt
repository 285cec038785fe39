package com.dorvarex.girgir.im.ui.dialog

import androidx.core.os.bundleOf

/** Tells the user that long-idle sessions are deleted: the config's title and content. */
class DeleteTimeoutSessionTipsDialog : TextDialog() {
    override fun text() = "${arguments?.getString("title")}\n${arguments?.getString("content")}"

    companion object {
        fun create(title: String, content: String) = DeleteTimeoutSessionTipsDialog().apply {
            arguments = bundleOf("title" to title, "content" to content)
        }
    }
}
