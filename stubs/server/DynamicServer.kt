// Stand-in for the app's backend (not available): the asyncdynamic service — posts ("posts": id,
// uid, text, time, pics, video, commentVisibleType, top), their likes ("postLikes") and comments
// ("postComments": id, postId, uid, text, time, parentId, topId), reports ("postReports") and the
// photos and videos uploaded to the CDN ("postFiles": uid, url, size; the files served on HttpStub under /cdn/). A user
// row with "dynamicAdmin" may post 1000 characters and top or delete any post; a banned user may
// not post (code 11).
package server

import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.*
import org.json.JSONArray
import org.json.JSONObject

object DynamicServer : Server.Service("asyncdynamic") {
    private val cdn = HashMap<String, ByteArray>()

    init {
        HttpStub.on("/cdn/") { request -> cdn[request.path]?.let { HttpStub.Response(200, it, "application/octet-stream") } ?: HttpStub.Response(404, ByteArray(0)) }
    }

    private const val PAGE = 10
    private const val NOT_FOUND = 9
    private const val DELETED = 7

    private fun posts() = Server.state.table("posts")
    private fun comments() = Server.state.table("postComments")
    private fun likes() = Server.state.table("postLikes")
    private fun post(id: Long) = posts().firstOrNull { it.optLong("id") == id }
    private fun isAdmin(uid: Long) = Server.state.user(uid)?.optBoolean("dynamicAdmin") == true
    private fun nextId(rows: List<JSONObject>) = (rows.maxOfOrNull { it.optLong("id") } ?: 0L) + 1

    private fun user(uid: Long) = DynamicUserInfo().apply {
        val row = Server.state.user(uid)
        this.uid = uid
        nickName = row?.optString("nickName").orEmpty()
        avatarUrl = row?.optString("avatarUrl").orEmpty()
        gender = row?.optInt("gender") ?: 0
    }

    private fun show(row: JSONObject, viewer: Long) = DynamicShowInfo().apply {
        val id = row.optLong("id")
        userInfo = user(row.optLong("uid"))
        dynamicInfo = DynamicInfo().apply {
            dynamicId = id
            content = row.optString("text")
            ctime = row.optLong("time")
            pic = State.strings(row.optJSONArray("pics"))
            video = row.optString("video")
            commentVisibleType = row.optInt("commentVisibleType")
            recommendPoolTopIndex = row.optInt("top")
        }
        statisticsInfo = StatisticsInfo().apply {
            likeNum = likes().count { it.optLong("postId") == id }
            commentNum = visibleComments(row, viewer).size
        }
        likeFlag = if (likes().any { it.optLong("postId") == id && it.optLong("uid") == viewer }) 1 else 0
    }

    /** With commentVisibleType 1 only the owner sees every comment; others see their own. */
    private fun visibleComments(post: JSONObject, viewer: Long) = comments().filter {
        it.optLong("postId") == post.optLong("id") &&
            (post.optInt("commentVisibleType") != 1 || viewer == post.optLong("uid") || viewer == it.optLong("uid"))
    }

    private fun comment(row: JSONObject, all: List<JSONObject>): CommentShowInfo = CommentShowInfo().apply {
        val id = row.optLong("id")
        commentInfo = CommentInfo().apply {
            commentId = id
            dynamicId = row.optLong("postId")
            content = row.optString("text")
            ctime = row.optLong("time")
            parentId = row.optLong("parentId")
            topCommentId = row.optLong("topId")
        }
        userInfo = user(row.optLong("uid"))
        all.firstOrNull { it.optLong("id") == row.optLong("parentId") && it.optLong("id") != row.optLong("topId") }
            ?.let { replyUserInfo = user(it.optLong("uid")) }
        if (row.optLong("topId") == 0L) {
            val children = all.filter { it.optLong("topId") == id }
            childComment = children.map { comment(it, all) }.toTypedArray()
            childCommentNum = children.size
        }
    }

    private fun page(post: JSONObject, viewer: Long, page: Long): Array<CommentShowInfo> {
        val all = visibleComments(post, viewer)
        return all.filter { it.optLong("topId") == 0L }.sortedBy { it.optLong("time") }
            .drop((page * PAGE).toInt()).take(PAGE).map { comment(it, all) }.toTypedArray()
    }

    private fun adminOpr(call: Server.Call, block: (AdminOprReq) -> Unit) = AdminOprResp().apply {
        if (!isAdmin(call.loggedIn())) throw Server.Failure(403, "not an admin")
        block(call.decode(AdminOprReq()))
    }

    private fun removePost(id: Long) {
        posts().removeAll { it.optLong("id") == id }
        comments().removeAll { it.optLong("postId") == id }
        likes().removeAll { it.optLong("postId") == id }
    }

    init {
        on("getDynamicInfoDetail") { call ->
            val uid = call.loggedIn()
            val post = post(call.decode(GetDynamicInfoDetailReq()).dynamicId)
            GetDynamicInfoDetailResp().apply {
                if (post == null) resCode = NOT_FOUND
                else {
                    dynamicShowInfo = show(post, uid)
                    comment = page(post, uid, 0)
                }
            }
        }
        on("getTopCommentList") { call ->
            val req = call.decode(GetTopCommentListReq())
            val post = post(req.dynamicId)
            GetTopCommentListResp().apply {
                if (post == null) resCode = NOT_FOUND else comment = page(post, call.loggedIn(), req.page)
            }
        }
        on("postComment") { call ->
            val uid = call.loggedIn()
            val req = call.decode(PostCommentReq())
            PostCommentResp().apply {
                when {
                    post(req.dynamicId) == null -> resCode = DELETED
                    Server.state.user(uid)?.optBoolean("banned") == true -> resCode = 11
                    req.content.isBlank() -> { resCode = 1001; message = "" }
                    else -> {
                        val row = JSONObject().put("id", nextId(comments())).put("postId", req.dynamicId).put("uid", uid)
                            .put("text", req.content).put("time", System.currentTimeMillis())
                            .put("parentId", req.parentId).put("topId", req.topCommentId)
                        comments().add(row)
                        commentShowInfo = comment(row, comments())
                    }
                }
            }
        }
        on("likeDynamic") { call ->
            val uid = call.loggedIn()
            val req = call.decode(LikeDynamicReq())
            LikeDynamicResp().apply {
                if (post(req.dynamicId) == null) resCode = NOT_FOUND
                else {
                    likes().removeAll { it.optLong("postId") == req.dynamicId && it.optLong("uid") == uid }
                    if (req.opType == 1) likes().add(JSONObject().put("postId", req.dynamicId).put("uid", uid))
                }
            }
        }
        on("deleteDynamic") { call ->
            val uid = call.loggedIn()
            val post = post(call.decode(DeleteDynamicReq()).dynamicId) ?: throw Server.Failure(Server.NOT_FOUND, "no such post")
            if (post.optLong("uid") != uid) throw Server.Failure(403, "not the owner")
            removePost(post.optLong("id"))
            DeleteDynamicResp()
        }
        on("reportComment") { call ->
            val req = call.decode(ReportCommentReq())
            Server.state.table("postReports").add(JSONObject().put("uid", call.loggedIn())
                .put("commentId", req.commentId).put("commentUid", req.commentUid))
            ReportCommentResp()
        }
        on("checkPostPermission") { call ->
            val uid = call.loggedIn()
            CheckPostPermissionResp().apply {
                if (Server.state.user(uid)?.optBoolean("banned") == true) resCode = 11 else hasPermission = true
            }
        }
        on("postDynamic") { call ->
            val uid = call.loggedIn()
            val req = call.decode(PostDynamicReq())
            if (req.content.length > (if (isAdmin(uid)) 1000 else 140)) throw Server.Failure(400, "content too long")
            val id = nextId(posts())
            posts().add(JSONObject().put("id", id).put("uid", uid).put("text", req.content)
                .put("time", System.currentTimeMillis()).put("pics", JSONArray(req.pic.toList()))
                .put("video", req.video).put("commentVisibleType", req.commentVisibleType))
            PostDynamicResp().apply { dynamicId = id }
        }
        on("uploadMedia") { call ->
            val req = call.decode(UploadMediaReq())
            val files = Server.state.table("postFiles")
            val path = "/cdn/${files.size + 1}." + req.name.substringAfterLast('.', "jpg")
            cdn[path] = req.data
            val url = HttpStub.url + path
            files.add(JSONObject().put("uid", call.loggedIn()).put("url", url).put("size", req.data.size))
            UploadMediaResp().apply { this.url = url }
        }
        on("queryDynamicAdmin") { call -> QueryDynamicAdminResp().apply { isAdmin = isAdmin(call.loggedIn()) } }
        on("topDynamic") { call -> adminOpr(call) { post(it.dynamicId)?.put("top", 100) } }
        on("cancelTopDynamic") { call -> adminOpr(call) { post(it.dynamicId)?.put("top", 0) } }
        on("deleteDynamicByAdmin") { call -> adminOpr(call) { removePost(it.dynamicId) } }
        on("deleteCommentByAdmin") { call ->
            adminOpr(call) { req -> comments().removeAll { it.optLong("id") == req.commentId || it.optLong("topId") == req.commentId } }
        }
    }
}
