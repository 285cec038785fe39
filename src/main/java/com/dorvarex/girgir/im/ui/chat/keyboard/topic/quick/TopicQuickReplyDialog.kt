/*
 * Gives the dialog a bare frame carrying the android custom id and adds TopicQuickReplyFragment
 * into it, passing the keyboard callback, a dismiss action and the target uid.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorvarex.girgir.framework.widget.dialog.BaseDialog
import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard

/** The chat's topic panel: the user's topics for [targetUid] (TopicQuickReplyFragment in its dialog form); a chosen topic goes to [callback]. */
class TopicQuickReplyDialog(private val callback: EmoticonsKeyBoard.IKeyBoardCallback? = null, private val targetUid: Long = 0L) : BaseDialog() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = android.R.id.custom }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When restored, the child manager already holds the earlier fragment and this instance
        // has only default arguments, so it closes rather than adding another.
        if (savedInstanceState != null) return dismiss()
        childFragmentManager.beginTransaction()
            .add(android.R.id.custom, TopicQuickReplyFragment(true, true, callback, { dismiss() }, targetUid)).commit()
    }
}
