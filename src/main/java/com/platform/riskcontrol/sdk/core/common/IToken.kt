package com.platform.riskcontrol.sdk.core.common

/** Makes the token a report carries: a new one on each call. */
fun interface IToken {
    fun onUpdateToken(): String
}
