package com.dorvarex.girgir.videobeauty

import account.AccountManager
import androidx.fragment.app.FragmentActivity
import cache.CacheManager
import com.dorvarex.girgir.videobeauty.beauty.BeautyPanelFragment
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.dorvarex.girgir.videobeauty.sticker.StickerPanelFragment
import com.dorvarex.girgir.videobeauty.utils.StickerPathUtil
import tv.athena.live.component.videoeffect.render.EffectRender

class VideoBeautyService : IVideoBeautyService {
    private val stickerApi = object : IVideoBeautyService.IStickerApi {
        override fun showStickerFragment(activity: FragmentActivity) {
            StickerPanelFragment().show(activity.supportFragmentManager, StickerPanelFragment.TAG)
        }
    }

    private val beautyApi = IVideoBeautyService.IBeautyApi { activity ->
        BeautyPanelFragment().show(activity.supportFragmentManager, BeautyPanelFragment.TAG)
    }

    override fun getStickerApi(): IVideoBeautyService.IStickerApi = stickerApi

    override fun getBeautyApi(): IVideoBeautyService.IBeautyApi = beautyApi

    /**
     * The user's kept sticker (the pack of the name the sticker panel keeps) and beauty level, the
     * level on FilterCenter's beauty filter too (its default when they never picked one); none for
     * what they never picked.
     */
    override fun setEffectRenderLocalDataWhenStartPreview() {
        val manager = ArStickerDataManager.getInstance()
        val render = manager.effectRender ?: EffectRender().also { manager.effectRender = it }
        val sticker = CacheManager.instance.getString("${AccountManager.getUid()}pref_last_sticker")
        render.sticker = sticker.takeIf { it.isNotEmpty() }?.let(StickerPathUtil::getPackPath)
        render.beautyLevel = BeautyPanelFragment.keptLevel().also(BeautyPanelFragment::setLevel)
    }
}
