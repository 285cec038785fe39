/*
 * Holds a lyrics reader and a status that play() checks, writing the reader's line for a position
 * as the text only while the status is 1; initLrcData() and destroy() clear the reader, the status
 * and the text together.
 */
package com.dorvarex.girgir.ktv.components.player.lrc.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import lyrics.LyricsReader

/**
 * Shows the lyrics line at the played position (status 1 = lyrics shown).
 */
class AsyncLrcView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    private var reader: LyricsReader? = null
    private var lrcStatus = 0

    val lyricsReader: LyricsReader?
        get() = reader

    fun initLrcData() {
        reader = null
        lrcStatus = 0
        text = ""
    }

    fun setLrcStatus(status: Int) {
        lrcStatus = status
    }

    fun setLyricsReader(reader: LyricsReader?) {
        this.reader = reader
    }

    fun setFontSize(px: Float) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
    }

    /**
     * Any status other than 1 leaves the current text unchanged; a null reader shows empty text.
     */
    fun play(progress: Long) {
        if (lrcStatus == 1) {
            text = reader?.lineAt(progress) ?: ""
        }
    }

    fun destroy() {
        initLrcData()
    }
}
