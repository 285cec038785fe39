package com.duowan.voice.commoncomponent.beauty

import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.videobeauty.IVideoBeautyService
import service.ServiceLocator

/** The beauty panel over a video call: the beauty service's sticker panel. */
class BeautyDialogFragment {
    fun show(activity: FragmentActivity?) {
        activity ?: return
        ServiceLocator.getService(IVideoBeautyService::class.java)?.stickerApi?.showStickerFragment(activity)
    }
}
