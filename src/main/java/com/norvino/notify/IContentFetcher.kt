package com.norvino.notify

import android.content.Context

/** Gives the fragment a notification shows, and the tag it is shown under. */
interface IContentFetcher {
    fun fragmentTag(): String

    fun fetchFragment(context: Context): NotifyBaseFragment
}
