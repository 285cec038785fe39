/*
 * Binds a flat list of comment, reply and fold rows. A comment's inline replies follow it, and its
 * fold row, which holds the folded replies, comes after them. Adding, removing, expanding and
 * collapsing all edit data in place and then notify the list. Taps on the root, the more button
 * and the avatar are reported as child clicks for the caller to handle.
 */
package com.dorvarex.girgir.dynamic.detail.comment

import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.dorvarex.girgir.dynamic.R
import commentmodel.CommentItem

/** A post's comments, each followed by its replies and, when it has more, a fold row. */
class DynamicCommentsAdapter(data: MutableList<MultiItemEntity>) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    init {
        // Comments and replies share one layout; convert tells them apart.
        addItemType(CommentItem.commentType(), R.layout.dynamic_item_comment)
        addItemType(CommentItem.replyType(), R.layout.dynamic_item_comment)
        addItemType(CommentItem.foldType(), R.layout.dynamic_item_comment_fold)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        val view = helper.itemView
        if (item is CommentItem.FoldItem) {
            // The count is the number of folded replies, whether the row is folded or expanded.
            view.findViewById<TextView>(R.id.tv_fold).text = view.context.getString(
                if (item.isExpanded) R.string.dynamic_fold_replies else R.string.dynamic_more_replies, item.childComments.size)
            return
        }
        val comment = item as CommentItem.BaseComment
        view.findViewById<TextView>(R.id.comment_nick).text = comment.nick
        // A reply with a target nick is shown as a reply to that nick; a comment, or a reply with
        // no target, shows its text alone.
        val reply = (comment as? CommentItem.Reply)?.replyNick.orEmpty()
        view.findViewById<TextView>(R.id.comment_content).text =
            if (reply.isEmpty()) comment.content else view.context.getString(R.string.dynamic_reply_to, reply, comment.content)
        helper.addOnClickListener(R.id.comment_root).addOnClickListener(R.id.comment_more).addOnClickListener(R.id.comment_avatar)
    }

    /**
     * Null for a fold row.
     */
    fun getCommentAt(position: Int) = getItem(position) as? CommentItem.BaseComment

    /** A new comment goes on top. */
    fun addComment(comment: CommentItem.Comment) {
        data.add(0, comment)
        notifyItemInserted(0)
    }

    /** A new reply goes after its comment's replies shown inline. */
    fun addReply(reply: CommentItem.Reply) {
        var index = data.indexOfFirst { it is CommentItem.Comment && it.id == reply.parentCommentId }
        // A reply whose comment is not in the list is dropped.
        if (index < 0) return
        // Example: with [C1, R1a, R1b, Fold1, C2], a reply to C1 finds index 0, moves past R1a and
        // R1b, and goes in at 3, before Fold1.
        index++
        while (index < data.size && (data[index] as? CommentItem.Reply)?.parentCommentId == reply.parentCommentId) index++
        data.add(index, reply)
        notifyItemInserted(index)
    }

    /** Removes the comment [commentId] with its replies and fold row, or the reply [commentId]. */
    fun removeComment(commentId: Long) {
        // Removes the comment itself (or a reply with that id), every reply under it, and its fold
        // row.
        data.removeAll {
            (it as? CommentItem.BaseComment)?.id == commentId || (it as? CommentItem.Reply)?.parentCommentId == commentId ||
                (it as? CommentItem.FoldItem)?.parentComment?.id == commentId
        }
        // Also drops a folded reply with that id, so a later expand does not bring it back.
        data.forEach { (it as? CommentItem.FoldItem)?.childComments?.removeAll { reply -> reply.id == commentId } }
        notifyDataSetChanged()
    }

    /** Shows the folded replies above the fold row at [position]. */
    fun expandReplies(position: Int) {
        val fold = getItem(position) as? CommentItem.FoldItem ?: return
        fold.isExpanded = true
        // The replies go in at the fold row's position, which pushes the fold row down below them.
        data.addAll(position, fold.childComments)
        notifyDataSetChanged()
    }

    fun collapseReplies(position: Int) {
        val fold = getItem(position) as? CommentItem.FoldItem ?: return
        fold.isExpanded = false
        // Rows are matched by identity, so only the rows that expand added are removed.
        data.removeAll { row -> fold.childComments.any { it === row } }
        notifyDataSetChanged()
    }
}
