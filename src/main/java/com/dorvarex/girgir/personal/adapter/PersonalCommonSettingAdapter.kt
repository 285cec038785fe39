/*
 * Binds setting rows for BaseQuickAdapter. A full bind sets the title, the content and the
 * switch's visibility, registers the row as a child-click target, then binds the switch. A payload
 * bind refreshes only the switch. Switch changes go to the listener set through
 * setOnSwitchChangeListener.
 */
package com.dorvarex.girgir.personal.adapter

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import bean.PersonalCommonSettingBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dorvarex.girgir.personal.R

/**
 * The common settings rows: title, content and a switch. A tap on a row is a child click of the
 * row; the switch itself takes no taps, the page sets it and hears its change.
 */
class PersonalCommonSettingAdapter(data: ArrayList<PersonalCommonSettingBean>) :
    BaseQuickAdapter<PersonalCommonSettingBean, BaseViewHolder>(R.layout.personal_item_common_setting, data) {

    /**
     * Invoked with the switch and its new state; a row's bean is in the switch's tag.
     */
    private var switchListener: ((CompoundButton, Boolean) -> Unit)? = null

    fun setOnSwitchChangeListener(listener: (CompoundButton, Boolean) -> Unit) {
        switchListener = listener
    }

    /**
     * Example: a bean with an empty title hides both the title and the switch, even if
     * switchVisible is true.
     */
    override fun convert(helper: BaseViewHolder, item: PersonalCommonSettingBean) {
        val view = helper.itemView
        view.findViewById<TextView>(R.id.setting_title).apply {
            text = item.title
            visibility = if (item.title.isEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.setting_content).text = item.content
        view.findViewById<View>(R.id.setting_switch).visibility =
            if (item.switchVisible && item.title.isNotEmpty()) View.VISIBLE else View.GONE
        // Clicks on setting_item arrive through the adapter's child-click listener, not as item
        // clicks.
        helper.addOnClickListener(R.id.setting_item)
        bindSwitch(helper, item)
    }

    /**
     * Payload updates, such as a changed isOpen, rebind only the switch and leave the rest of the
     * row as it was.
     */
    override fun convertPayloads(helper: BaseViewHolder, item: PersonalCommonSettingBean?, payloads: MutableList<Any>) {
        if (item != null) bindSwitch(helper, item)
    }

    private fun bindSwitch(helper: BaseViewHolder, item: PersonalCommonSettingBean) {
        helper.itemView.findViewById<Switch>(R.id.setting_switch).apply {
            // Removing the listener before setting isChecked stops the adapter's own state change
            // from reaching switchListener as a user toggle on a recycled row.
            setOnCheckedChangeListener(null)
            isChecked = item.isOpen
            // Updated on every bind so the listener can tell which bean the switch now belongs to.
            tag = item
            setOnCheckedChangeListener { button, checked -> switchListener?.invoke(button, checked) }
        }
    }
}
