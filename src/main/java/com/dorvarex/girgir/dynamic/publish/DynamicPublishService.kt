/*
 * Publishes a post from local media. publish queues the photos followed by the videos, and upload
 * sends them one at a time, with each upload's callback starting the next. Once every URL is back,
 * post sends the request. A read, upload or post failure logs, shows a toast and stops the chain.
 */
package com.dorvarex.girgir.dynamic.publish

import com.dorvarex.girgir.dynamic.R
import com.dorvarex.girgir.dynamic.repository.DynamicRepository
import com.dorvarex.girgir.framework.util.ToastUtil
import com.yy.spf.proto.dynamic.nano.SpfAsyncdynamic.PostDynamicReq
import java.io.File
import log.Logger

/** Publishes a post in the background: uploads its photos or video one by one, then posts it. */
object DynamicPublishService {
    private const val TAG = "DynamicPublishService"

    /** type 1 is a photo, 2 a video (duration in ms). */
    class MediaItem {
        var type = 1
        var path = ""
        var width = 0
        var height = 0
        var duration = 0L
    }

    class PublishRequest(val content: String, val images: List<MediaItem>, val videos: List<MediaItem>) {
        var commentVisibleType = 0
    }

    /**
     * A fresh list collects the URLs, so each publish call keeps its own progress.
     */
    fun publish(request: PublishRequest) = upload(request, request.images + request.videos, ArrayList())

    private fun upload(request: PublishRequest, media: List<MediaItem>, urls: ArrayList<String>) {
        // urls.size doubles as the index of the next item. Example: with 3 photos it goes 0, 1, 2,
        // and at 3 it posts. With no media it posts at once.
        if (urls.size == media.size) return post(request, urls)
        val file = File(media[urls.size].path)
        val data = try {
            file.readBytes()
        } catch (e: Exception) {
            return fail("read ${file.path}")
        }
        DynamicRepository.uploadMedia(data, file.name) { resp ->
            if (resp == null) fail("upload ${file.path}") else upload(request, media, urls.apply { add(resp.url) })
        }
    }

    private fun post(request: PublishRequest, urls: List<String>) {
        val req = PostDynamicReq().apply {
            content = request.content
            commentVisibleType = request.commentVisibleType
            // Without videos every URL goes into pic; otherwise the first URL goes into video.
            if (request.videos.isEmpty()) pic = urls.toTypedArray() else video = urls.first()
        }
        DynamicRepository.postDynamic(req) { resp ->
            if (resp == null || resp.resCode != 0) fail("post ${resp?.resCode}") else Logger.info(TAG, "published ${resp.dynamicId}")
        }
    }

    private fun fail(what: String) {
        Logger.warn(TAG, "publish failed: $what")
        ToastUtil.showToast(R.string.dynamic_publish_failed)
    }
}
