/*
 * A popup list of room users, each shown by nickname, from which one receiver is picked. initData
 * replaces both the users and the adapter, keeping both in the same order. A tap hands its
 * position and user to onSelect and closes the popup.
 */
package com.dorvarex.girgir.revenue.gift.giftbar.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import com.dorvarex.girgir.framework.util.DimensionUtil
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.yy.lpfm2.clientproto.nano.Lpfm2ClientCommon

/** The room's users to pick a receiver from; [initData] fills it as the room's user list arrives. */
class UserSelectWindow(
    context: Context,
    revenueCallback: IGiftUIService.IRevenueCallback?,
    private val onSelect: (Int, Lpfm2ClientCommon.UserInfo) -> Unit
) : PopupWindow(context) {
    private var users: List<Lpfm2ClientCommon.UserInfo> = emptyList()
    private val list = ListView(context)

    init {
        contentView = list
        width = DimensionUtil.dp2px(200)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        // Focusable lets the popup take touches and the back key, and outside touches dismiss it.
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(context.getColor(R.color.text_44_80ffffff)))
        list.setOnItemClickListener { _, _, position, _ ->
            onSelect(position, users[position])
            dismiss()
        }
    }

    fun initData(users: List<Lpfm2ClientCommon.UserInfo>) {
        this.users = users
        // A new adapter is built on each call, so the rows always match users.
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, users.map { it.nickName })
    }
}
