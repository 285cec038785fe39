package com.dorvarex.girgir.profile

/** Where the profile page's header stands while its app bar scrolls. */
enum class CollapsingState {
    EXPANDED,
    INTERNEDIATE,
    COLLAPSED
}
