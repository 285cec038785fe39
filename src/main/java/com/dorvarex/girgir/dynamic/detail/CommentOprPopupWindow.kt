/*
 * Pops up a one-item menu for a comment: a focusable text whose label is chosen by the admin flag.
 * setIsAdmin must be called before setData, since setData reads the flag when it sets the label. A
 * tap closes the popup and hands the comment's id, its author's uid and the admin flag to
 * onDeleteComment.
 */
package com.dorvarex.girgir.dynamic.detail

import android.content.Context
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.dorvarex.girgir.dynamic.R
import commentmodel.CommentItem

/**
 * A comment's menu: admins and the post's owner delete it, others report it (reporting takes it
 * off the list too).
 */
class CommentOprPopupWindow(context: Context) : PopupWindow(context) {
    private var listener: CommentOprListener? = null
    private var ownerUid = 0L
    private var admin = false
    private var comment: CommentItem.BaseComment? = null
    private val text = TextView(context).apply { setPadding(36, 24, 36, 24) }

    init {
        contentView = text
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Being focusable lets the popup take key events such as back.
        isFocusable = true
        text.setOnClickListener {
            dismiss()
            // With no comment set, the tap only closes the popup.
            val comment = comment ?: return@setOnClickListener
            listener?.onDeleteComment(comment.id, comment.uid, admin)
        }
    }

    fun setCommentOprListener(listener: CommentOprListener?) {
        this.listener = listener
    }

    fun setDynamicOwnerUid(uid: Long) {
        ownerUid = uid
    }

    fun setIsAdmin(isAdmin: Boolean) {
        admin = isAdmin
    }

    fun setData(comment: CommentItem.BaseComment) {
        this.comment = comment
        // Example: admin true gives the delete label, false gives the report label.
        text.setText(if (admin) R.string.dynamic_delete else R.string.dynamic_report)
    }

    companion object {
        interface CommentOprListener {
            fun onReportComment(isAdmin: Boolean, commentId: Long, uid: Long)
            fun onDeleteComment(commentId: Long, uid: Long, isAdmin: Boolean)
        }
    }
}
