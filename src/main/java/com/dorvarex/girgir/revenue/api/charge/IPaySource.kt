package com.dorvarex.girgir.revenue.api.charge

/** 充值弹窗从哪里打开 */
enum class IPaySource {
    SYSTEM_OR_SCHEME,
    CHAT_1V1_ADD,
    FACE_MASK_CHARGE,
    ANSWERORCALLVIDEOFAIL,
    ANSWERORCALLAUDIOFAIL,
    AUDIOINCALL,
    VIDEOINCALL,
    VIDEOMASKTIP;

    /** Its code in the stats events. */
    val value: Int get() = ordinal
}
