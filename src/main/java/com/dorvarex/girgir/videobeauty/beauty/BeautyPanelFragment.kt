package com.dorvarex.girgir.videobeauty.beauty

import account.AccountManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cache.CacheManager
import com.dorvarex.girgir.R
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.zalsaza.gpuimagefilter.filter.FilterCenter
import com.zalsaza.gpuimagefilter.param.BeautyParam
import org.json.JSONObject

/**
 * The beauty panel: one row per beauty level, 0 (off) to [MAX_LEVEL]; a tap sets the level on
 * FilterCenter's beauty filter and keeps it for the user. The row of the kept level is selected, drawn in the
 * selected tab's colour.
 */
class BeautyPanelFragment : DialogFragment() {
    private lateinit var rows: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL; minimumWidth = BooleanUtil.dp(240) }
        return rows
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = show()

    private fun show() {
        rows.removeAllViews()
        val kept = keptLevel()
        for (level in 0..MAX_LEVEL) {
            rows.addView(TextView(rows.context).apply {
                text = level.toString()
                gravity = Gravity.CENTER
                textSize = 16f
                isSelected = level == kept
                setTextColor(if (isSelected) Color.WHITE else context.getColor(R.color.main_tab_text))
                setBackgroundColor(if (isSelected) context.getColor(R.color.main_tab_text_selected) else Color.TRANSPARENT)
                setOnClickListener { setLevel(level); show() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, BooleanUtil.dp(48)))
        }
    }

    companion object {
        const val TAG = "BeautyPanelFragment"
        const val MAX_LEVEL = 5
        /** The beauty filter's type in FilterCenter, and the key of the filters it is kept under. */
        const val BEAUTY_TYPE = 5
        const val FILTER_KEY = 0

        private fun keptKey() = "${AccountManager.getUid()}pref_beauty_level"

        /** The level the user set last, null when they set none. */
        fun keptLevel(): Int? = CacheManager.instance.getInt(keptKey(), -1).takeIf { it >= 0 }

        /**
         * Sets [level] as the beauty filter's parameter (the filter is added once) and the renderer's, and keeps it
         * for the user; null sets the filter's default and keeps nothing.
         */
        fun setLevel(level: Int?) {
            val center = FilterCenter.getInstance()
            val param = BeautyParam().apply { config = level?.let { JSONObject().put("level", it).toString() } ?: "{}" }
            if (center.updateFilterParamOnce(BEAUTY_TYPE, param, FILTER_KEY) == -1) {
                center.addFilter(BEAUTY_TYPE, "{}", FILTER_KEY)
                center.updateFilterParamOnce(BEAUTY_TYPE, param, FILTER_KEY)
            }
            ArStickerDataManager.getInstance().effectRender?.beautyLevel = level
            level?.let { CacheManager.instance.putInt(keptKey(), it) }
        }
    }
}
