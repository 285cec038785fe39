// Stand-in for the Hummer IM SDK (not available): the SDK's options.
package com.syroren.im.model.option

class HummerOptions {
    var tokenType = TokenType.THIRD_USER_TOKEN
        private set
    var fetchStrategy = 0
    var isSeqManualMode = false
    private var delegateMode = false

    fun getIsDelegateMode() = delegateMode

    fun setTokenType(type: TokenType) = apply { tokenType = type }
}
