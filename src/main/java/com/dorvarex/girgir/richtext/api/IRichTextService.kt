package com.dorvarex.girgir.richtext.api

/**
 * 富文本服务
 */
interface IRichTextService {

    /** 初始化 */
    fun init()
}
