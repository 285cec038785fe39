package com.dorvarex.girgir.videobeauty.utils

import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper
import sticker.ArSticker
import tv.athena.util.AppRuntime
import java.io.File

object LogUtil {
    @JvmStatic
    fun info(tag: String, msg: String) = log.Logger.info(tag, msg)
}

/** Where sticker packs live: <files>/sticker/<name>.zip, unpacked into <files>/sticker/<name>. */
object StickerPathUtil {
    @JvmStatic
    fun getStickerDir(): String = File(AppRuntime.getAppContext().filesDir, "sticker").path
    @JvmStatic
    fun getPackPath(name: String?): String = File(getStickerDir(), name ?: "").path
    @JvmStatic
    fun getZipPath(name: String?): String = getPackPath(name) + ".zip"
    /** The zip while it downloads. */
    @JvmStatic
    fun getDownloadPath(name: String?): String = getZipPath(name) + ".tmp"
}

/** A pack is usable when its folder holds at least one file. */
object StickerPackChecker {
    @JvmStatic
    fun isValidPack(packPath: String?): Boolean =
        packPath != null && File(packPath).walkTopDown().any { it.isFile }
}

/** Stickers as the sticker panel sees them. */
class StickerConverter {
    fun toArSticker(sticker: BeautyFileWrapper?): ArSticker? =
        sticker?.let { ArSticker(it.id, it.name ?: "", it.beautyFilePath, it.isValid()) }

    fun toArStickerList(stickers: List<BeautyFileWrapper>): List<ArSticker> = stickers.mapNotNull { toArSticker(it) }

    companion object {
        @JvmField
        val converter = StickerConverter()
    }
}
