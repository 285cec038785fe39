/*
 * Shows ArStickerDataManager's stickers as rows and acts as its selector while the view exists:
 * the list comes from stickersLiveData, the highlighted row from onSelected. A tap only asks the
 * manager to download; the highlight moves when the manager calls onSelected.
 */
package com.dorvarex.girgir.videobeauty.sticker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dorvarex.girgir.videobeauty.bean.BeautyFileWrapper
import com.dorvarex.girgir.videobeauty.repository.ArStickerDataManager
import com.dorvarex.girgir.videobeauty.repository.LifecycleCallbackWrapper
import sticker.ArSticker
import sticker.SelectorListener
import sticker.StickerConfig

/**
 * The AR sticker panel: one row per sticker of ArStickerDataManager's list; a tap downloads and
 * uses the sticker. The row of the sticker in use is selected.
 */
class StickerPanelFragment : DialogFragment(), SelectorListener {
    private lateinit var rows: LinearLayout
    private var selectedName: String? = null
    private val manager get() = ArStickerDataManager.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        return rows
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observed with the view's lifecycle, so updates stop after onDestroyView; a null list
        // shows no rows.
        manager.stickersLiveData.observe(viewLifecycleOwner) { show(it.orEmpty()) }
        // The fragment is the owner, so the wrapper yields null once the fragment is destroyed.
        manager.bindSelector(LifecycleCallbackWrapper(this, this))
    }

    override fun onDestroyView() {
        // Unbinds before the view goes, pairing with the bind in onViewCreated.
        manager.unbindSelector()
        super.onDestroyView()
    }

    private fun show(stickers: List<BeautyFileWrapper>) {
        rows.removeAllViews()
        for (sticker in stickers) {
            rows.addView(TextView(rows.context).apply {
                text = sticker.name
                isSelected = sticker.name == selectedName
                setOnClickListener { manager.downloadArSticker(sticker) }
            })
        }
    }

    override fun getLastShowStickerName(): String = StickerConfig.cachedStickerName

    override fun onSelected(sticker: ArSticker?) {
        selectedName = sticker?.name
        // onSelected can arrive before onCreateView has built rows; then only the name is kept,
        // and the next show uses it.
        if (::rows.isInitialized) show(manager.stickers)
    }

    override fun recoverLastEnable(): Boolean = true

    /**
     * Falls back to the sticker named StickerConfig.defaultStickerName, or to none.
     */
    override fun findDefault(stickers: List<ArSticker>): ArSticker? = stickers.firstOrNull { it.name == StickerConfig.defaultStickerName }

    companion object {
        const val TAG = "StickerPanelFragment"
    }
}
