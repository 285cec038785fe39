package com.dorvarex.girgir.commonresource.util

import android.net.Uri
import android.provider.MediaStore
import com.dorvarex.girgir.framework.util.ActivityTracker

/** Where a video URI plays from: a media-store video's file, or the URL itself, which streams. */
object GiftBagAddMessage {
    fun getVideoPath(path: String): String {
        val uri = Uri.parse(path)
        if (uri.scheme != "content") return path
        @Suppress("DEPRECATION")
        val column = MediaStore.Video.Media.DATA
        return ActivityTracker.context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: path
    }
}
