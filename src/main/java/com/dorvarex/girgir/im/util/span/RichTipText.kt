package com.dorvarex.girgir.im.util.span

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Xml
import log.Logger
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** The words of a richtext tip ([ImTipMessages]' XML): the text of each `<text>` element, in its colour. */
object RichTipText {

    /** [richText]'s words; a tip that is no XML is its own words. */
    fun words(richText: String): CharSequence {
        if (!richText.trimStart().startsWith("<")) return richText
        val words = SpannableStringBuilder()
        try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(richText))
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "text") continue
                val color = parser.getAttributeValue(null, "color")
                val start = words.length
                words.append(parser.nextText())
                runCatching { Color.parseColor(color) }.getOrNull()?.let {
                    words.setSpan(ForegroundColorSpan(it), start, words.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        } catch (e: Exception) {
            Logger.w("RichTipText", "bad richtext: $e")
        }
        while (words.endsWith("\n")) words.delete(words.length - 1, words.length)
        return words
    }
}
