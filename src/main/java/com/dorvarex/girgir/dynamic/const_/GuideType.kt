package com.dorvarex.girgir.dynamic.const_

/** Which guide to post a moment follows a profile edit: none, after the photos, the emotion, or the server's profile guide. */
enum class GuideType { NONE, PHOTO, EMOTION, PROFILE }
