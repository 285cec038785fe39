package com.norvino.voicegroup.callback

/** The result of an image upload: its URL, or why it failed. */
interface IUploadResult {
    fun success(urlImg: String)

    fun fail(msg: String?)
}
