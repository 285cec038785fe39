package com.dorvarex.girgir.videobeauty

import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import cache.CacheManager
import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper.FileState
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.dorvarex.girgir.videobeauty.repository.VideoEffectDataImpl
import com.dorvarex.girgir.videobeauty.sticker.StickerPanelFragment
import com.dorvarex.girgir.videobeauty.utils.StickerPathUtil
import effectserver.StickerCdn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import service.ServiceLocator
import java.io.File

/** The sticker list and packs come from the effect-server stand-in (a local HTTP server). */
@RunWith(RobolectricTestRunner::class)
class StickerPanelTest {
    private lateinit var activity: FragmentActivity

    private fun open(): StickerPanelFragment {
        ServiceLocator.getService(IVideoBeautyService::class.java)!!.stickerApi.showStickerFragment(activity)
        ShadowLooper.idleMainLooper()
        return activity.supportFragmentManager.findFragmentByTag(StickerPanelFragment.TAG) as StickerPanelFragment
    }

    /** Sticker rows as "name" or "[name]" when selected, once the background work has settled on it. */
    private fun rows(panel: StickerPanelFragment, until: (List<String>) -> Boolean): List<String> {
        var rows = emptyList<String>()
        for (i in 0 until 500) {
            ShadowLooper.idleMainLooper()
            val list = panel.requireView() as LinearLayout
            rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }.map { if (it.isSelected) "[${it.text}]" else "${it.text}" }
            if (until(rows)) break
            Thread.sleep(10)
        }
        return rows
    }

    @Test
    fun loadCheckDownloadAndRestoreTheLastSticker() {
        activity = StartTest.launch() as FragmentActivity
        VideoEffectDataImpl.listUrl = StickerCdn.start()
        // On the device already: a good copy of cat_ears (its MD5 matches) and a damaged bunny.
        File(StickerPathUtil.getZipPath("cat_ears")).apply { parentFile!!.mkdirs() }.writeBytes(StickerCdn.zip("cat_ears"))
        File(StickerPathUtil.getPackPath("cat_ears"), "sticker.json").apply { parentFile!!.mkdirs() }.writeText("{}")
        File(StickerPathUtil.getZipPath("bunny")).writeBytes(byteArrayOf(1, 2, 3))
        File(StickerPathUtil.getPackPath("bunny"), "sticker.json").apply { parentFile!!.mkdirs() }.writeText("{}")

        var panel = open()
        // No last sticker yet: the configured default (cat_ears) is on the device and is used.
        assertEquals(listOf("default_sticker", "[cat_ears]", "sunglasses", "bunny"), rows(panel) { "[cat_ears]" in it })
        val manager = ArStickerDataManager.getInstance()
        assertEquals(listOf(FileState.DONE, FileState.DONE, FileState.NONE, FileState.NONE), manager.stickers.map { it.fileState })

        (panel.requireView() as LinearLayout).getChildAt(2).performClick()
        assertEquals(listOf("default_sticker", "cat_ears", "[sunglasses]", "bunny"), rows(panel) { "[sunglasses]" in it })
        assertTrue(File(StickerPathUtil.getPackPath("sunglasses"), "glasses.png").exists())
        assertEquals("sunglasses", CacheManager.instance.getString("0pref_last_sticker"))

        // A fresh list puts the user's last sticker back.
        panel.dismiss()
        manager.clearStickers()
        panel = open()
        assertEquals(listOf("default_sticker", "cat_ears", "[sunglasses]", "bunny"), rows(panel) { "[sunglasses]" in it })
    }
}
