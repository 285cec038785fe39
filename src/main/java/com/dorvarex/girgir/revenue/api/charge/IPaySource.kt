package com.dorvarex.girgir.revenue.api.charge

/** Where a top-up sheet was opened from (reported with the order). */
object IPaySource {
    const val CHAT_1V1_ADD = 6
    const val FACE_MASK_CHARGE = 7
    const val ANSWERORCALLVIDEOFAIL = 8
    const val ANSWERORCALLAUDIOFAIL = 9
}
