package com.dorvarex.girgir.faceidentify.api

import tv.athena.core.sly.SlyMessage

/** Posted when the verification screen closes: whether the user came out verified (or skipped). */
data class FaceCartifySuccessEvent(val success: Boolean) : SlyMessage
