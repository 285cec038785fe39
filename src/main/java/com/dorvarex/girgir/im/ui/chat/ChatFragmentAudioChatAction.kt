/*
 * Audio-chat choice: passes false to the fragment's setVideoChatFromDefault, then sends an
 * analytics event with a gender code and the target uid.
 */
package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.hiido.api.IHiido

import service.ServiceLocator

import gender.GenderHelper

internal class ChatFragmentAudioChatAction(
    private val fragment: ChatFragment
) : () -> Unit {

    override fun invoke() {
        fragment.setVideoChatFromDefault(false)
        // "1" for male, "2" otherwise.
        val gender = if (GenderHelper.isMale()) "1" else "2"
        // With no view model, the nullable toString yields the text "null".
        ServiceLocator.find(IHiido::class.java)?.sendEvent("516002", "0002", gender,
            fragment.getViewModel()?.targetUid.toString())
    }
}
