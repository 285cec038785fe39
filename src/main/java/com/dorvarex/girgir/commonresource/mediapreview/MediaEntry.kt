package com.dorvarex.girgir.commonresource.mediapreview

/** One page of PreviewActivity: a photo (type 0) or a video (type 1) with its cover. */
class MediaEntry(val type: Int, val thumbnailUrl: String = "", val mediaUrl: String = "", val photoUrl: String = "") {

    constructor(type: Int, picUrl: String) : this(type, photoUrl = picUrl)

    constructor(type: Int, videoCoverPath: String, videoPath: String) :
        this(type, mediaUrl = videoPath, photoUrl = videoCoverPath)

    val isVideoType: Boolean get() = type == TYPE_VIDEO

    companion object {
        const val TYPE_PHOTO = 0
        const val TYPE_VIDEO = 1
    }
}
