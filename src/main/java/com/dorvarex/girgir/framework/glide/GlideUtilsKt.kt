package com.dorvarex.girgir.framework.glide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.annotation.DrawableRes
import log.Logger
import java.net.URL
import kotlin.concurrent.thread

/** The image loader's helpers. */
object GlideUtilsKt {
    private const val TAG = "GlideUtilsKt"

    /** Frees the loader's memory before the app exits; this build loads no images into a cache. */
    @JvmStatic
    fun clear(context: Context) {
        Logger.i(TAG, "clear $context")
    }

    /**
     * Shows [placeholder] (a colour or drawable, 0 for none), then the image at [url] scaled down
     * to about [width]x[height] once it is read; a view bound to another URL since ignores it.
     */
    @JvmStatic
    @JvmOverloads
    fun loadImage(view: ImageView?, url: String?, width: Int = 0, height: Int = 0, @DrawableRes placeholder: Int = 0) {
        view ?: return
        if (placeholder != 0) view.setImageResource(placeholder)
        view.tag = url
        if (url.isNullOrEmpty()) return
        thread(isDaemon = true, name = TAG) {
            val bitmap = try {
                val bytes = URL(url).readBytes()
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                while (width > 0 && height > 0 && bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            } catch (e: Exception) {
                Logger.w(TAG, "load $url failed: $e")
                null
            }
            if (bitmap != null) Handler(Looper.getMainLooper()).post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }

    /** Shows [placeholder], then the image at [url], or at [thumbnailUrl] when there is none. */
    @JvmStatic
    fun loadImage(view: ImageView?, @DrawableRes placeholder: Int, thumbnailUrl: String?, url: String?) =
        loadImage(view, url?.takeIf { it.isNotEmpty() } ?: thumbnailUrl, placeholder = placeholder)

    @JvmStatic
    fun loadAvatar(view: ImageView?, url: String?, size: Int) = loadImage(view, url, size, size)

    @JvmStatic
    fun loadCircleImage(view: ImageView?, url: String?, size: Int) = loadImage(view, url, size, size)

    @JvmStatic
    fun loadTagImage(view: ImageView?, url: String?, width: Int, height: Int) = loadImage(view, url, width, height)

    /** Lets paused loads go on; this loader never pauses them. */
    @JvmStatic
    fun resumeGlideRequests() {}
    fun loadPortraitCircle(view: ImageView?, url: String?) = loadImage(view, url)

    @JvmStatic
    @JvmOverloads
    fun loadNormalImage(view: ImageView?, url: String?, width: Int, height: Int, @DrawableRes placeholder: Int = 0) =
        loadImage(view, url, width, height, placeholder)

    /** The result of [loadBitmap], on the main thread. */
    interface IImageCallBack<T> {
        fun onLoadFailed()

        fun onLoadCleared(placeholder: Drawable?)

        fun onLoadSucceeded(resource: T?)
    }

    /** Reads the image at [url] and hands it to [callback] (a blank URL fails). */
    @JvmStatic
    fun loadBitmap(context: Context, url: String?, width: Int, height: Int, callback: IImageCallBack<Bitmap>) {
        val main = Handler(Looper.getMainLooper())
        if (url.isNullOrEmpty()) return callback.onLoadFailed()
        thread(isDaemon = true, name = TAG) {
            val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            main.post { if (bitmap == null) callback.onLoadFailed() else callback.onLoadSucceeded(bitmap) }
        }
    }

    /** Drawable [resId] drawn into a bitmap of its own size (1x1 for a shape with none), given to [callback]. */
    @JvmStatic
    fun drawableToBitmap(context: Context?, @DrawableRes resId: Int, callback: (Bitmap?) -> Unit) {
        val drawable = context?.let { androidx.core.content.ContextCompat.getDrawable(it, resId) } ?: return callback(null)
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(android.graphics.Canvas(bitmap))
        callback(bitmap)
    }
}

/** The loader, for the extension calls below. */
val glideUtils = GlideUtilsKt

/** Loads the image at [url] into [view] (a round view such as CircleImageView crops it). */
fun GlideUtilsKt.loadCircle(view: ImageView?, url: String?) = loadImage(view, url)
