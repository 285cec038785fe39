/*
 * Gives the count choices for a gift as centred white text rows; showNormal and showChest swap the
 * whole list and refresh. A chest gift offers 1, 5 or 10, any other gift the seven normal counts.
 */
package com.dorvarex.girgir.revenue.gift.giftbar.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.revenue.R

/** The counts a gift can be sent in; a chest (type 15) goes 10 at most. */
class GiftCountAdapter(private val context: Context) : BaseAdapter() {
    private var counts = NORMAL

    fun showNormal() {
        counts = NORMAL
        notifyDataSetChanged()
    }

    fun showChest() {
        counts = CHEST
        notifyDataSetChanged()
    }

    override fun getCount() = counts.size

    override fun getItem(position: Int): Any = counts[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        ((convertView as? TextView) ?: TextView(context).apply {
            gravity = Gravity.CENTER
            minHeight = DimensionUtil.dp2px(36)
            setTextColor(context.getColor(R.color.text_8_ffffff))
        }).apply { text = counts[position].toString() }

    companion object {
        private val NORMAL = listOf(1, 10, 66, 99, 188, 520, 1314)
        private val CHEST = listOf(1, 5, 10)
    }
}
