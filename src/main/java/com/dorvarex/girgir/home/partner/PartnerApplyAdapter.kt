/*
 * Lists partner privileges in a row of fixed-width cells, each with an icon and a name. The list
 * is set by assigning privileges, and each item is read by its position when bound.
 */
package com.dorvarex.girgir.home.partner

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.BooleanUtil
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.home.R
import com.yy.spf.proto.nano.SpfMission

class PartnerApplyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced wholesale by the dialog before the adapter is attached.
     */
    var privileges = ArrayList<SpfMission.PartnerPrivilege>()

    class PartnerApplyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        // Looked up once, on first use, and then cached in the holder.
        val iconTv: ImageView by lazy { v.findViewById<ImageView>(R.id.iv_icon) }
        val titleTv: TextView by lazy { v.findViewById<TextView>(R.id.tv_title) }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PartnerApplyViewHolder) {
            val item = privileges[position]
            // The icon is requested at 58 by 40 dp, converted to pixels.
            GlideUtilsKt.loadImage(
                holder.iconTv,
                item.icon,
                BooleanUtil.dpToPx(58),
                BooleanUtil.dpToPx(40)
            )
            holder.titleTv.text = item.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated without a parent, so the root's layout params are lost and are set below.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_item_dialog_partner_apply, null, false)
        // Each cell is 90 dp wide and fills the list's height.
        val itemSize = DimensionUtil.dpToPx(90f)
        val layoutParams = ViewGroup.LayoutParams(itemSize, ViewGroup.LayoutParams.MATCH_PARENT)
        view.layoutParams = layoutParams
        return PartnerApplyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return privileges.size
    }
}
