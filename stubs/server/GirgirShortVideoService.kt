// Stand-in for the app's backend (not available): the girgirShortVideo service — the short-video
// feed from the "shortVideos" table with each owner's profile, and the video files themselves,
// served by HttpStub under /shortvideo/ (a row's "size" bytes; a size of 0 means the file is lost).
package server

import com.girgir.proto.svc.liveplay.nano.GetShortVideoListResp
import com.girgir.proto.svc.liveplay.nano.VideoUserInfo
import com.yy.transvod.player.VodPlayer
import java.time.LocalDate
import java.time.Period

object GirgirShortVideoService : Server.Service("girgirShortVideo") {
    /** The host the videos' URLs name; the downloader and player reach it through girgir.video.server. */
    const val HOST = "https://video.example"

    init {
        on("getShortVideoList") { call ->
            GetShortVideoListResp().apply {
                videos = Server.state.table("shortVideos").sortedByDescending { it.optLong("time") }.mapNotNull { row ->
                    val user = Server.state.user(row.optLong("uid")) ?: return@mapNotNull null
                    VideoUserInfo().apply {
                        uid = row.optLong("uid")
                        videoId = row.optLong("videoId")
                        videoUrl = HOST + row.optString("path")
                        coverUrl = row.optString("cover")
                        width = row.optInt("width")
                        height = row.optInt("height")
                        duration = (row.optLong("size") * 1000 / VodPlayer.BYTES_PER_SECOND).toInt()
                        avatarUrl = user.optString("avatarUrl")
                        nickname = user.optString("nickName")
                        introduction = row.optString("introduction")
                        videoPrice = row.optInt("price")
                        age = user.optString("birthday").takeIf { it.isNotEmpty() }
                            ?.let { Period.between(LocalDate.parse(it), LocalDate.now()).years } ?: 0
                    }
                }.toTypedArray()
                freeVideoTimes = Server.state.table("balances").firstOrNull { it.optLong("uid") == call.uid }
                    ?.optInt("freeVideoTimes") ?: 0
                voucherUuid = Server.state.table("vouchers").firstOrNull { it.optLong("uid") == call.uid && !it.optBoolean("used") }?.optString("uuid") ?: ""
            }
        }
        HttpStub.on("/shortvideo/") { request ->
            val size = Server.state.table("shortVideos").firstOrNull { it.optString("path") == request.path }?.optInt("size") ?: 0
            if (size == 0) HttpStub.Response(404, "no video ${request.path}".toByteArray(), "text/plain")
            else HttpStub.Response(200, ByteArray(size) { (it % 251).toByte() }, "video/mp4")
        }
    }
}
