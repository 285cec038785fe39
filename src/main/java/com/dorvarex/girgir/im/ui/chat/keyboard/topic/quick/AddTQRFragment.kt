/*
 * Reads templateId and templateName from the arguments, prefills the input from TopicUtil's edit
 * topic when the id is nonzero, and hands save or delete to QuickReplyViewModelV2. Both actions
 * share one result handler, which finishes the hosting activity on success or toasts the server's
 * message.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.dorvarex.girgir.framework.platform.AbsBaseFragment
import com.dorvarex.girgir.framework.util.ToastUtil
import com.dorvarex.girgir.framework.widget.setOnClick
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.util.TopicUtil

/**
 * Adds a text topic, or (with the arguments templateId and templateName) edits or deletes the
 * user's topic; the page closes once the server took the change.
 */
class AddTQRFragment : AbsBaseFragment() {
    override fun getLayoutId() = R.layout.im_fragment_add_topic

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(this).get(QuickReplyViewModelV2::class.java)
        // A missing argument gives 0, which means a new topic: there is no prefill and the delete
        // button stays hidden.
        val id = arguments?.getLong("templateId") ?: 0L
        val name = arguments?.getString("templateName").orEmpty()
        val input = view.findViewById<EditText>(R.id.et_topic)
        if (id != 0L) input.setText(TopicUtil.getEditTopic(id)?.textTopic)
        // The view model passes null on success, so only a non-null message keeps the page open.
        val done: (String?) -> Unit = { error -> if (error == null) activity?.finish() else ToastUtil.showToast(error) }
        view.findViewById<View>(R.id.tv_save).setOnClick {
            viewModel.saveTopic(id, name, input.text.toString().trim(), done)
        }
        view.findViewById<View>(R.id.tv_delete).apply {
            visibility = if (id != 0L) View.VISIBLE else View.GONE
            setOnClick { viewModel.deleteTopic(id, done) }
        }
    }
}
