/*
 * Shows the text of a join request's outcome from the arguments, with a button that opens the
 * group chat when a group id came along. Either button closes the dialog, even after the state was
 * saved.
 */
package com.norvino.voicegroup.squaregroup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.norvino.voicegroup.R
import com.norvino.voicegroup.api.IGroupNavigationService
import com.norvino.voicegroup.base.BaseDialogFragment
import service.ServiceLocator

/** What came of a join request (key_join); a group joined at once (key_groupId) can be entered from here. */
class JoinResultDialog : BaseDialogFragment() {
    override fun getLayoutId() = R.layout.groupchat_dialog_join_result

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvJoinResult).text = arguments?.getString("key_join")
        val groupId = arguments?.getString("key_groupId")
        view.findViewById<TextView>(R.id.tvEnterGroup).apply {
            // The button is gone unless a non-empty id was passed, so the click handler below only
            // runs with an id.
            visibility = if (groupId.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                ServiceLocator.getService(IGroupNavigationService::class.java)?.openGroupChat(requireActivity(), groupId!!.toLong())
                dismissAllowingStateLoss()
            }
        }
        view.findViewById<TextView>(R.id.tvConfirm).setOnClickListener { dismissAllowingStateLoss() }
    }
}
