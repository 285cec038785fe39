/*
 * Looks up the emoticon keyboard in the fragment's view and starts taking a photo. It does nothing
 * when the view or the keyboard is absent.
 */
package com.dorvarex.girgir.im.ui.chat

import com.dorvarex.girgir.im.ui.chat.keyboard.EmoticonsKeyBoard

internal class ChatFragmentPhotoAction(
    private val fragment: ChatFragment
) : () -> Unit {

    override fun invoke() {
        val mKeyBoard: EmoticonsKeyBoard? = fragment.view?.findViewById(com.dorvarex.girgir.im.R.id.keyboard)
        if (mKeyBoard != null) {
            mKeyBoard.takePhoto()
        }
    }
}
