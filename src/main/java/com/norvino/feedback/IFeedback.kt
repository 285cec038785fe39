package com.norvino.feedback

/**
 * 反馈：上报异常
 */
interface IFeedback {

    /** 上报一个异常：uri 见 ReportCodeURI，code 为返回码，msg 为异常信息 */
    fun feedbackException(uri: String, code: String, msg: String)
}
