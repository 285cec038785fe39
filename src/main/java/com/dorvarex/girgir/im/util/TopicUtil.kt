package com.dorvarex.girgir.im.util

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.hiido.api.IHiido
import com.dorvarex.girgir.im.data.ChatRepository
import cache.CacheManager
import service.ServiceLocator

/** 开场白话题：取用户的话题，记下对谁发过哪些话题，上报点击和发送 */
object TopicUtil {
    private val sentTopics = HashMap<String, MutableSet<Long>>()

    /** 取用户自己的话题（进 ChatRepository.topicList） */
    fun fetchTopicList() = ChatRepository.queryAllImTopicListV2(1, AppConfigV2.getInt(AppConfigKey.IM_TOPICLIST_MAXNUM))

    /** 话题条数上限的配置 */
    var topicLimitConfig: org.json.JSONObject? = null
        private set

    fun fetchTopicConfig() {
        topicLimitConfig = AppConfigV2.getJsonObject(AppConfigKey.IM_TOPIC_LIMIT_CONFIG)
    }

    private const val KEY_DIRECT_SEND = "topic_direct_send"

    /** 点话题时直接发出（而不是放进输入框） */
    fun isDirectSend() = CacheManager.instance.getInt(KEY_DIRECT_SEND, 1) == 1

    fun setDirectSend(direct: Boolean) = CacheManager.instance.putInt(KEY_DIRECT_SEND, if (direct) 1 else 0)

    fun isSendDirectly() = isDirectSend()

    /** Whether the template preview sends the topic (else it copies it). */
    fun canSend() = isDirectSend()

    /** [uid] 发给 [targetUid] 的话题 */
    fun getSentTopicIds(uid: Long, targetUid: Long): Set<String> = sentTopics["$uid-$targetUid"]?.map { it.toString() }?.toSet() ?: emptySet()

    /** Whether [uid] has sent [targetUid] a topic already. */
    fun hasSentTopic(uid: Long, targetUid: Long) = !sentTopics["$uid-$targetUid"].isNullOrEmpty()

    /** The count the quick-reply page last showed (one more than its rows). */
    private var topicCount = 0

    fun setTopicCount(count: Int) {
        topicCount = count
    }

    private val editTopics = HashMap<Long, com.girgir.proto.nano.FindYouYrpcNotice.ImTopicWrapperModel>()

    /** Keeps a copy of topic [id] for its edit page. */
    fun saveEditTopic(id: Long, topic: com.girgir.proto.nano.FindYouYrpcNotice.ImTopicWrapperModel) {
        editTopics[id] = topic
    }

    fun getEditTopic(id: Long) = editTopics[id]

    /** 话题 [topicId] 已发出：记下并上报（对方 uid、亲密度） */
    fun reportTopicSent(uid: Long, targetUid: Long, topicId: Long, intimacy: Long) {
        sentTopics.getOrPut("$uid-$targetUid") { HashSet() }.add(topicId)
        ServiceLocator.find(IHiido::class.java)?.sendEvent("20603", "0041", "$targetUid", "$topicId", "$intimacy")
    }

    fun reportSend(uid: Long, targetUid: Long, topicId: Long, intimacy: Long) = reportTopicSent(uid, targetUid, topicId, intimacy)

    fun reportTopicSend(uid: Long, targetUid: Long, topicId: Long, intimacy: Long) = reportTopicSent(uid, targetUid, topicId, intimacy)

    /** 上报话题的使用：[source] 入口，[type] 话题类型（1 文字 2 图片 3 视频 4 语音） */
    fun reportSend(source: Int, type: Int) {
        ServiceLocator.find(IHiido::class.java)?.sendEvent("20603", "0040", "$source", "$type")
    }

    fun reportClick(source: Int, type: Int) = reportSend(source, type)

    fun reportTopicUse(source: Int, type: Int) = reportSend(source, type)
}
