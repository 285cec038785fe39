package com.duowan.voice.videochat.utils

import com.dorvarex.girgir.hiido.api.IHiido
import org.json.JSONObject
import service.ServiceLocator

/** The call screen's click stats, and the payer named in an invite's extend JSON. */
object UmengEvent {
    fun reportMuteClick(state: Int) {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20606", "0001", "$state")
    }

    fun reportMinimizeClick() {
        ServiceLocator.getService(IHiido::class.java)?.sendEvent("20606", "0002")
    }

    fun getMyInviteInfo(extend: String?): InviteInfo =
        InviteInfo(runCatching { JSONObject(extend.orEmpty()).optLong("payerUid") }.getOrDefault(0L))

    class InviteInfo(private val payerUid: Long) {
        fun getPayerUid() = payerUid
    }
}

/** The call came from the face-mask (masked video) entry: its source uid is 2. */
fun Int.isFaceMaskSource() = this == 2

/** A free video chat's play type: the face-mask entry's free masked video (2). */
fun Int.isFreeVideoChat() = this == 2

/** A partner (paid-call anchor) is a woman (gender 0). */
fun Int.isPartnerGender() = this == 0
