package com.dorvarex.girgir.videobeauty

import androidx.fragment.app.FragmentActivity
import com.dorvarex.girgir.videobeauty.sticker.StickerPanelFragment

class VideoBeautyService : IVideoBeautyService {
    private val stickerApi = object : IVideoBeautyService.IStickerApi {
        override fun showStickerFragment(activity: FragmentActivity) {
            StickerPanelFragment().show(activity.supportFragmentManager, StickerPanelFragment.TAG)
        }
    }

    override fun getStickerApi(): IVideoBeautyService.IStickerApi = stickerApi
}
