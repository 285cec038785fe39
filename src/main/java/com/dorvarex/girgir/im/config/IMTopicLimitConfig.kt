package com.dorvarex.girgir.im.config

/** The app config IM_TOPIC_LIMIT_CONFIG: the text the quick-reply page shows while the user has no topic. */
class IMTopicLimitConfig {
    var emptyTips: String? = null
}
