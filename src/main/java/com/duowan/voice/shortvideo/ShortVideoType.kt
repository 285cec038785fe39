package com.duowan.voice.shortvideo

/** Where a short-video list is shown: a page of the home screen, or the list opened from it. */
enum class ShortVideoType {
    TYPE_HOME,
    TYPE_HOME_LIST
}
