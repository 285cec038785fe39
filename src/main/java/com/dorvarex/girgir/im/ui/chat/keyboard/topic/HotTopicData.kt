/*
 * Queries the repository for type-2 topics, passing the IM_TOPICLIST_MAXNUM config number, and
 * returns only each topic's text in the order it came back.
 */
package com.dorvarex.girgir.im.ui.chat.keyboard.topic

import com.dorvarex.girgir.framework.appconfig.AppConfigKey
import com.dorvarex.girgir.framework.appconfig.AppConfigV2
import com.dorvarex.girgir.im.data.ChatRepository

/** 热门话题（服务端话题类型 2）的文字 */
object HotTopicData {
    suspend fun fetchHotTopics(): List<String> =
        ChatRepository.queryImTopics(2, AppConfigV2.getInt(AppConfigKey.IM_TOPICLIST_MAXNUM)).map { it.textTopic }
}
