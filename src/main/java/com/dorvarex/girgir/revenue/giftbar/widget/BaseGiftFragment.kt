package com.dorvarex.girgir.revenue.giftbar.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.revenue.gift.giftbar.GiftBarViewModel
import com.dorvarex.girgir.revenue.giftbar.bean.GiftChooseInfo
import com.lorranex.turnover.gift.bean.GiftInfo
import giftstore.GiftResultStore

/**
 * A page of the gift panel: a grid of its gifts. The page keeps one gift chosen (the last panel's
 * gift when it is here, else the first) and tells the panel through the view model's giftChooseInfo.
 */
abstract class BaseGiftFragment : Fragment() {
    protected val viewModel by lazy { ViewModelProvider(requireActivity()).get(GiftBarViewModel::class.java) }
    private var gifts: List<GiftInfo> = emptyList()
    private var selected: GiftInfo? = null

    /** The page's place in the panel. */
    abstract fun position(): Int

    /** The page's gifts. */
    abstract fun gifts(): LiveData<List<GiftInfo>>

    /** A bag page shows the count held instead of the price. */
    open val showsCount = false

    fun selectedGift() = selected

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = GridLayoutManager(inflater.context, 4)
            adapter = GiftAdapter()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        gifts().observe(viewLifecycleOwner) { list ->
            gifts = list
            (view as RecyclerView).adapter?.notifyDataSetChanged()
            val keep = list.firstOrNull { it.propsId == selected?.propsId }
                ?: list.firstOrNull { it.propsId == GiftResultStore.instance().giftId } ?: list.firstOrNull()
            if (keep != null) choose(keep, false) else selected = null
        }
    }

    private fun choose(gift: GiftInfo, isClick: Boolean) {
        selected = gift
        view?.let { (it as RecyclerView).adapter?.notifyDataSetChanged() }
        viewModel.giftChooseInfo().value = GiftChooseInfo(position(), gift, isClick)
    }

    private inner class GiftAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)) {}

        override fun getItemCount() = gifts.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val gift = gifts[position]
            val item = holder.itemView
            GlideUtilsKt.loadImage(item.findViewById<ImageView>(R.id.iv_gift_icon), gift.staticIcon)
            item.findViewById<TextView>(R.id.tv_gift_name).text = gift.name
            item.findViewById<TextView>(R.id.tv_gift_price).text =
                if (showsCount) getString(R.string.gift_count, gift.count)
                else getString(if (gift.isGold()) R.string.gift_price_gold else R.string.gift_price, gift.currencyAmount)
            item.setBackgroundResource(if (gift.propsId == selected?.propsId) R.drawable.bg_gift_item_selected else 0)
            item.setOnClickListener { choose(gift, true) }
        }
    }

    companion object {
        /** A guard gift (the guard page's), as its extras mark it. */
        fun GiftInfo.isGuard() = desc?.optBoolean("guard") == true

        /** A gift paid in gold (currency 77, the gold page's). */
        fun GiftInfo.isGold() = desc?.optInt("currencyType") == 77
    }
}
