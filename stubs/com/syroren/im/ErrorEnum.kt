// Stand-in for the Hummer IM SDK (not available): the SDK's own error codes.
package com.syroren.im

enum class ErrorEnum(val code: Int) {
    BAD_USER_ERROR(1001),
    EXPIRED_TOKEN_EXCEPTION(1002),
    UNAUTHORIZED(1003)
}
