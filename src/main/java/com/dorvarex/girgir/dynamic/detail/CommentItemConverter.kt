/*
 * Builds comment and reply rows from the server's CommentShowInfo. Both kinds share one fill step
 * that copies the id, text, time and author.
 */
package com.dorvarex.girgir.dynamic.detail

import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.CommentShowInfo
import commentmodel.CommentItem

/** Turns the server's comments into the rows of the comment list. */
object CommentItemConverter {
    fun toParentComment(info: CommentShowInfo) = CommentItem.Comment().apply { fill(info) }

    fun toChildComment(info: CommentShowInfo, parentCommentId: Long) = CommentItem.Reply().apply {
        fill(info)
        this.parentCommentId = parentCommentId
        // Empty when the reply has no target user.
        replyNick = info.replyUserInfo?.nickName.orEmpty()
    }

    /** The replies not shown inline under the comment. */
    fun getMoreReplyCount(info: CommentShowInfo) =
        maxOf(0, (info.childComment?.size ?: 0) - CommentItem.getMaxInlineChildCount())

    private fun CommentItem.BaseComment.fill(info: CommentShowInfo) {
        id = info.commentInfo.commentId
        content = info.commentInfo.content
        time = info.commentInfo.ctime
        // Without user info, the author fields keep their defaults.
        info.userInfo?.let {
            uid = it.uid
            nick = it.nickName
            avatar = it.avatarUrl
            gender = it.gender
        }
    }
}
