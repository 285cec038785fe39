/*
 * Sends every call to the spfImdock server through request, which reduces success and both failure
 * paths to either a response or an error message. loadTopics keeps the lists, keyed by type, in a
 * companion LiveData shared by all instances. After a successful change, change starts that reload
 * and the chat's topic refresh, then reports the error or null. The two extension functions
 * convert a topic between the server's wrapper model and the chat's template.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic.quick

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.framework.viewmodel.SafeLiveData
import com.dorvarex.girgir.im.util.TopicUtil
import com.dorvarex.girgir.service.request.GirGirRpcService
import com.dorvarex.girgir.service.request.RpcRequest
import com.girgir.proto.nano.FindYouYrpcNotice
import com.girgir.proto.nano.GirgirNotice
import com.google.protobuf.nano.MessageNano
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import log.Logger

/**
 * The user's own topics (quick replies) on the server: the lists by type (2 the quick replies),
 * pin, save (add or change) and delete; each change loads the lists again, for every page that
 * shows them, and the chat's topics (TopicUtil.fetchTopicList).
 */
class QuickReplyViewModelV2 : ViewModel() {

    /**
     * Every instance returns the same store, so a reload started from one page reaches the others.
     */
    fun getTopicLiveData(): LiveData<Map<Int, FindYouYrpcNotice.ImTopicWrapperListBean>> = topics

    /**
     * A failed load keeps the last map; lists that share a type collapse into one, with the later
     * list winning.
     */
    fun loadTopics() = request("queryUserImTopics", FindYouYrpcNotice.QueryUserImTopicsReq(), FindYouYrpcNotice.QueryUserImTopicsResp::class.java) { resp, _ ->
        resp?.let { topics.set(it.lists.associateBy { list -> list.type }) }
    }

    /**
     * Suspends until the server answers and resumes with true only when no error came back.
     */
    suspend fun topTopic(id: Long) = suspendCoroutine<Boolean> { continuation ->
        change("topImTopic", FindYouYrpcNotice.ImTopicIdReq().apply { this.id = id }, FindYouYrpcNotice.ImTopicIdResp::class.java) { error -> continuation.resume(error == null) }
    }

    /** Adds a text topic ([id] 0) or changes topic [id]; [callback] gets the server's refusal, or null. */
    fun saveTopic(id: Long, name: String, text: String, callback: (String?) -> Unit) =
        change("saveImTopic", FindYouYrpcNotice.SaveImTopicReq().apply { this.id = id; topicName = name; textTopic = text }, FindYouYrpcNotice.SaveImTopicResp::class.java, callback)

    fun deleteTopic(id: Long, callback: (String?) -> Unit) =
        change("deleteImTopic", FindYouYrpcNotice.ImTopicIdReq().apply { this.id = id }, FindYouYrpcNotice.ImTopicIdResp::class.java, callback)

    /**
     * The response body is not inspected: any response starts the reloads, and the callback runs
     * after they start, getting null when the call succeeded.
     */
    private fun <T : MessageNano> change(function: String, req: MessageNano, type: Class<T>, callback: (String?) -> Unit) =
        request(function, req, type) { resp, error ->
            if (resp != null) {
                loadTopics()
                TopicUtil.fetchTopicList()
            }
            callback(error)
        }

    private fun <T : MessageNano> request(function: String, req: MessageNano, type: Class<T>, callback: (T?, String?) -> Unit) =
        GirGirRpcService.request<T>(RpcRequest().apply { serverName = "spfImdock"; functionName = function; reqParam = req }, type,
            { callback(it, null) }, { code, msg ->
                Logger.w(TAG, "$function failed: $code $msg")
                // Without a message, the code becomes the text, so code 500 gives "500"; the last
                // handler falls back to an empty string, so a failure is never reported as null.
                callback(null, msg ?: "$code")
            }, { callback(null, it.message ?: "") })

    companion object {
        private const val TAG = "QuickReplyViewModelV2"

        /** The lists last loaded, shared by the pages that show them. */
        private val topics = SafeLiveData<Map<Int, FindYouYrpcNotice.ImTopicWrapperListBean>>()
    }
}

/** The topic as the chat's template (what the keyboard and the preview send). */
fun FindYouYrpcNotice.ImTopicWrapperModel.toCustomizeTopic() = GirgirNotice.CustomizeImTopicV1().also {
    // Media parts are copied only when the wrapper has them; otherwise the template keeps its
    // defaults.
    it.id = id; it.topicName = topicName; it.auditType = auditType; it.textTopic = textTopic
    audioTopic?.let { a -> it.audioTopic = a.audioTopic; it.audioDuration = a.audioDuration }
    picTopic?.let { p -> it.picTopic = p.picTopic; it.picWidth = p.picWidth; it.picHeight = p.picHeight }
    videoTopic?.let { v -> it.videoTopic = v.videoTopic; it.videoCover = v.videoCover; it.videoWidth = v.videoWidth; it.videoHeight = v.videoHeight }
}

/**
 * A media wrapper is built only for a non-empty path, so a template without audio leaves
 * audioTopic unset.
 */
fun GirgirNotice.CustomizeImTopicV1.toWrapperModel() = FindYouYrpcNotice.ImTopicWrapperModel().also {
    it.id = id; it.topicName = topicName; it.auditType = auditType; it.textTopic = textTopic
    if (audioTopic.isNotEmpty()) it.audioTopic = FindYouYrpcNotice.AudioTopic().apply { audioTopic = this@toWrapperModel.audioTopic; audioDuration = this@toWrapperModel.audioDuration }
    if (picTopic.isNotEmpty()) it.picTopic = FindYouYrpcNotice.PicTopic().apply { picTopic = this@toWrapperModel.picTopic; picWidth = this@toWrapperModel.picWidth; picHeight = this@toWrapperModel.picHeight }
    if (videoTopic.isNotEmpty()) it.videoTopic = FindYouYrpcNotice.VideoTopic().apply {
        videoTopic = this@toWrapperModel.videoTopic; videoCover = this@toWrapperModel.videoCover
        videoWidth = this@toWrapperModel.videoWidth; videoHeight = this@toWrapperModel.videoHeight
    }
}
