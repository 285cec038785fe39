/*
 * Holds a video message's file, URL and cover data.
 */
package com.dorvarex.girgir.im.data.entity

/** 视频消息：本地路径 [path]、地址 [videoUrl]、封面 [coverUrl]（缩略图 [coverThumbUrl]）和封面宽高 */
class VideoInfo(
    var path: String = "",
    var videoUrl: String = "",
    var coverUrl: String = "",
    var coverWidth: Int = 0,
    var coverHeight: Int = 0
) {
    /**
     * Copied from coverUrl once at construction; later coverUrl changes don't follow.
     */
    var coverThumbUrl: String = coverUrl
}
