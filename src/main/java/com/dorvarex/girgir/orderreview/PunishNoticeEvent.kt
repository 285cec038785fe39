package com.dorvarex.girgir.orderreview

import com.dorvarex.girgir.framework.util.DontProguardClass
import tv.athena.core.sly.SlyMessage

/**
 * Posted as a SlyMessage; as a data class, equality compares title and content.
 */
@DontProguardClass
data class PunishNoticeEvent(var title: String, var content: String): SlyMessage
