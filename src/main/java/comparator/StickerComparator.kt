package comparator

import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper

/** Stickers by id: the default sticker (-1000) first, then the server's in their id order. */
class StickerComparator : Comparator<BeautyFileWrapper> {
    override fun compare(a: BeautyFileWrapper, b: BeautyFileWrapper): Int = a.id.compareTo(b.id)
}
