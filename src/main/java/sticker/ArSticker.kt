package sticker

/** A sticker in the sticker panel: ready when its pack is on the device at path. */
data class ArSticker(val id: Int, val name: String, val path: String?, val ready: Boolean)

/** The sticker panel's side of the sticker list. */
interface SelectorListener {
    /** The sticker the panel showed last, "" for none. */
    fun getLastShowStickerName(): String
    fun onSelected(sticker: ArSticker?)
    /** Whether the user's last sticker is put back when the list loads. */
    fun recoverLastEnable(): Boolean
    /** The sticker to use when the user has no last one. */
    fun findDefault(stickers: List<ArSticker>): ArSticker?
}
