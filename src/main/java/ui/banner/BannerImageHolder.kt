/*
 * Renders one image per item for a Holder<String>. createView builds a center-cropped ImageView
 * sized to the screen width by 300dp and keeps it in imageView. updateUI later loads the data
 * string into that same view through GlideUtilsKt at the same size.
 */
package ui.banner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.framework.widget.banner.Holder

class BannerImageHolder:Holder<String>{

    var imageView: ImageView? = null

    override fun createView(context: Context?): View? {
        imageView = ImageView(context)
        val defaultWidth = DimensionUtil.getScreenWidth()
        val defaultHeight = DimensionUtil.dp2px(300f)
        imageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView?.minimumWidth = defaultWidth
        imageView?.minimumHeight = defaultHeight
        imageView?.layoutParams = ViewGroup.LayoutParams(defaultWidth, defaultHeight)
        return imageView
    }

    /**
     * Expects createView to have run on this holder first, since it loads into the stored
     * imageView, which is null until then.
     */
    override fun updateUI(context: Context?, position: Int, data: String?) {
        val defaultWidth = DimensionUtil.getScreenWidth()
        val defaultHeight = DimensionUtil.dp2px(300f)
        GlideUtilsKt.loadImage(imageView, data, defaultWidth, defaultHeight)
    }
}
