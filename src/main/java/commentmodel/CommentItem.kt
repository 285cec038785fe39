package commentmodel

import com.chad.library.adapter.base.entity.MultiItemEntity

/** The rows of a post's comment list: comments, their replies and the fold row of more replies. */
object CommentItem {
    @JvmStatic fun commentType() = 1
    @JvmStatic fun replyType() = 2
    @JvmStatic fun foldType() = 3

    /** Replies shown under a comment before its fold row. */
    @JvmStatic fun getMaxInlineChildCount() = 2

    /** Replies a comment shows at most, the folded ones included. */
    @JvmStatic fun getMaxMoreChildCount() = 20

    abstract class Item : MultiItemEntity

    abstract class BaseComment : Item() {
        var id = 0L
        var uid = 0L
        var nick = ""
        var avatar = ""
        var gender = 0
        var content = ""
        var time = 0L
    }

    class Comment : BaseComment() {
        override fun getItemType() = commentType()
    }

    /** A reply under the comment [parentCommentId]; [replyNick] is whom it answers, if not that comment. */
    class Reply : BaseComment() {
        var parentCommentId: Long? = null
        var replyNick = ""
        override fun getItemType() = replyType()
    }

    open class FoldItem : Item() {
        var parentComment: Comment? = null
        val childComments = ArrayList<Reply>()
        var isExpanded = false
        override fun getItemType() = foldType()
    }

    class MoreReplies : FoldItem()
}
