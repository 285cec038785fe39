// Stand-in for the Hummer IM SDK (not available): an error's code and description.
package com.syroren.im

class Error(@JvmField val code: Int, @JvmField val desc: String?) {
    @JvmField
    var errorDetail: Throwable? = null

    constructor(error: ErrorEnum, desc: String?) : this(error.code, desc)

    override fun toString() = "Error(code=$code, desc=$desc)"
}
