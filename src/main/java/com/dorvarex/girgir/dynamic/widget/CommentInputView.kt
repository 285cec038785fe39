/*
 * A comment box that sends its trimmed text, together with the comment being replied to, to the
 * Callback when send is tapped. replyComment sets the reply target and a hint naming that
 * comment's nick, then opens the keyboard; clearData goes back to a top-level comment with an
 * empty field and the default hint. softInputShowing records only what showSoftInput and
 * hideSoftInput last asked for, not what the keyboard actually did.
 */
package com.dorvarex.girgir.dynamic.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvarex.girgir.dynamic.R
import commentmodel.CommentItem

/** The comment box under a post: send hands the text and the comment it replies to (if any) on. */
class CommentInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var mCallback: Callback? = null
    /**
     * Stays set after a send until clearData runs, so a second send without clearing replies to
     * the same comment again.
     */
    private var replyTo: CommentItem.BaseComment? = null
    private val input: EditText
    /**
     * Set before the input method call, so it is true even when the input manager is missing or
     * the keyboard does not appear.
     */
    var softInputShowing = false
        private set

    /** There is no emotion panel in this box. */
    val isEmotionShowing: Boolean? = false

    init {
        LayoutInflater.from(context).inflate(R.layout.dynamic_comment_input_view, this, true)
        input = findViewById(R.id.et_comment)
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            val content = input.text.toString().trim()
            // Whitespace-only text trims to empty and is not sent; the field is not cleared here,
            // which is left to the caller through clearData.
            if (content.isNotEmpty()) mCallback?.sendComment(content, replyTo)
        }
    }

    fun setMCallback(callback: Callback?) {
        mCallback = callback
    }

    fun replyComment(comment: CommentItem.BaseComment) {
        replyTo = comment
        input.hint = context.getString(R.string.dynamic_reply_hint, comment.nick)
        showSoftInput()
    }

    fun clearData() {
        replyTo = null
        input.setText("")
        // Sets the hint from the resource, undoing the reply hint set in replyComment.
        input.setHint(R.string.dynamic_comment_hint)
    }

    fun showSoftInput() {
        input.requestFocus()
        softInputShowing = true
        // requestFocus comes first because the input method shows the keyboard for a view that has
        // focus.
        imm()?.showSoftInput(input, 0)
    }

    fun hideSoftInput() {
        softInputShowing = false
        // The window token is null while the view is detached, and then the hide request does
        // nothing; the flag is reset either way.
        imm()?.hideSoftInputFromWindow(input.windowToken, 0)
    }

    fun hideEmotionPanel() = Unit

    fun cancelInputView() {
        // Only drops focus; the keyboard state and softInputShowing are left unchanged.
        input.clearFocus()
    }

    /**
     * The safe cast gives null instead of throwing, and both keyboard calls then just skip the
     * input method step.
     */
    private fun imm() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    companion object {
        interface Callback {
            fun sendComment(content: String, comment: CommentItem.BaseComment?)
        }
    }
}
