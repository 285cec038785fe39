// Stand-in for the image picker SDK (not available): one picked photo or video.
package com.yy.imagepicker.image.bean

class ImageItem {
    var path: String = ""
    var mimeType: String = ""
    var width: Int = 0
    var height: Int = 0
    /** The file's size in bytes. */
    var size: Long = 0
    /** A video's length in ms. */
    var duration: Long = 0
}
