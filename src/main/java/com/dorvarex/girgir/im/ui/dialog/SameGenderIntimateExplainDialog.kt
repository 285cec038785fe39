package com.dorvarex.girgir.im.ui.dialog

/** How intimacy grows, with the current [intimacy] with the user of [avatar]. */
class SameGenderIntimateExplainDialog : TextDialog() {
    private var intimacy = 0L
    var avatar = ""
        private set

    fun setParams(intimacy: Long, avatar: String, uid: Long) = apply {
        this.intimacy = intimacy
        this.avatar = avatar
    }

    fun setData(intimacy: Long, avatar: String, uid: Long) = setParams(intimacy, avatar, uid)

    override fun text() = "亲密度 $intimacy"
}
