// Stand-in for the app's backend (not available): the girgirFaceIdentify service — each user's
// real-person verification in the "faceIdentify" table (uid, state, reason, photo). A submitted
// capture waits in review (state 1) until the reviewers set it to 2 (fail, with a reason) or 3.
package server

import com.girgir.proto.svc.face.nano.GirgirFace
import com.girgir.proto.svc.face.nano.QueryFaceIdentifyResp
import com.girgir.proto.svc.face.nano.SubmitFaceIdentifyReq
import com.girgir.proto.svc.face.nano.SubmitFaceIdentifyResp
import org.json.JSONObject

object GirgirFaceService : Server.Service("girgirFaceIdentify") {
    private fun row(uid: Long) = Server.state.table("faceIdentify").firstOrNull { it.optLong("uid") == uid }

    /** Whether [uid]'s capture passed the review (state 3). */
    fun passed(uid: Long) = Server.state.table("faceIdentify").any { it.optLong("uid") == uid && it.optInt("state") == GirgirFace.SUCCESS }

    init {
        on("queryFaceIdentify") { call ->
            val row = row(call.loggedIn())
            QueryFaceIdentifyResp().apply {
                state = row?.optInt("state") ?: GirgirFace.NONE
                reason = row?.optString("reason").orEmpty()
            }
        }
        on("submitFaceIdentify") { call ->
            val uid = call.loggedIn()
            val req = call.decode(SubmitFaceIdentifyReq())
            val row = row(uid) ?: JSONObject().put("uid", uid).also { Server.state.table("faceIdentify").add(it) }
            if (row.optInt("state") == GirgirFace.SUCCESS) throw Server.Failure(409, "already verified")
            row.put("state", GirgirFace.REVIEWING).put("reason", "").put("photo", req.photo)
            SubmitFaceIdentifyResp().apply { state = GirgirFace.REVIEWING }
        }
    }
}
