package tv.athena.livesdk.repo

import com.irpcservice.Code
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon
import tv.athena.livesdk.Ko

/**
 * Turns an answer's BaseResp or a transport Code into a [Ko].
 */
object KoHelper {

    fun fromBaseResp(baseResp: Lpfm2ClientCommon.BaseResp): Ko.Failure = Ko.Failure(baseResp.code, baseResp.message)

    fun fromCode(code: Code): Ko.Failure = Ko.Failure(code.value, code.desc)

    /** No answer gives the transport's code; an answer with a non-zero code its BaseResp. */
    fun <T> fromResult(resp: Any?, baseResp: Lpfm2ClientCommon.BaseResp?, code: Code, success: () -> T?): Ko<T> {
        if (resp == null || baseResp == null) return fromCode(code)
        if (baseResp.code != 0) return fromBaseResp(baseResp)
        return success()?.let { Ko.Success(it) } ?: fromCode(code)
    }
}
