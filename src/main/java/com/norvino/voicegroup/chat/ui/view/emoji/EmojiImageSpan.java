/*
 * Draws an emoji drawable inline in text and reports font metrics built around the drawable's
 * height. getSize gives the layout the span's width and line extent, and draw later places the
 * drawable within the line using the alignment passed to the constructor.
 */
package com.norvino.voicegroup.chat.ui.view.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public class EmojiImageSpan extends ImageSpan {

    public EmojiImageSpan(@NonNull Drawable d, @NonNull String source, int verticalAlignment) {
        super(d, source, verticalAlignment);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start,
                     int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // By default the drawable's bottom sits on the line bottom; this holds for any alignment
        // other than baseline or center.
        int transY = (bottom - d.getBounds().bottom);
        // Baseline alignment lifts it by the descent so its bottom rests on the baseline y.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= fm.descent;
        } else if (mVerticalAlignment == ALIGN_CENTER) {
            // center the drawable on the middle of the text line
            transY = (y + fm.descent + y + fm.ascent) / 2 - d.getBounds().bottom / 2;
        }
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start,
                       int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // A quarter of the font height is placed on each side of the drawable's middle.
            // Example: a 40px-tall drawable with font top -30 and bottom 10 gives centerY 20 and
            // fmCenter 10, so ascent becomes -30 and descent 10.
            int centerY = drHeight / 2;
            int fmCenter = fontHeight / 4;
            int top = centerY - fmCenter;
            int bottom = centerY + fmCenter;
            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        // The width is the bounds' right edge, which equals the drawable width only when its
        // bounds start at 0.
        return rect.right;
    }
}
