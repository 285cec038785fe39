/*
 * Shows a popup menu for a chat message with copy, report and delete entries, each shown only when
 * its flag is set; the copy divider follows the copy flag. Tapping a shown entry logs the tap,
 * calls the matching callback method and then dismisses the popup.
 */
package com.dorvarex.girgir.framework.widget.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dorvarex.girgir.framework.R
import com.dorvarex.girgir.framework.widget.BasePopupWindow
import log.Logger

class ChatLongClickMenu(
        context: Context,
        var showCopy: Boolean = false,
        var callback: IClickCallBack,
        var showReport: Boolean = false,
        var showDelete: Boolean = false)
    : BasePopupWindow(context) {

    companion object {
        const val TAG = "ChatLongClickMenu"
    }

    init {
        // Inflated without a parent, so the layout's root parameters are not applied here.
        val root = LayoutInflater.from(context).inflate(R.layout.im_layout_chat_longclick_menu, null)
        contentView = root
        // Must run after contentView is set, since every lookup goes through it.
        setupMenuItems()
    }

    /**
     * Reads the flags at call time, so changing them after construction only takes effect when
     * this is called again.
     */
    fun setupMenuItems() {
        contentView?.findViewById<TextView>(R.id.tv_chat_menu_copy)?.visibility = if (showCopy) View.VISIBLE else View.GONE
        contentView?.findViewById<View>(R.id.v_div)?.visibility = if (showCopy) View.VISIBLE else View.GONE
        contentView?.findViewById<TextView>(R.id.tv_chat_menu_report)?.visibility = if (showReport) View.VISIBLE else View.GONE
        contentView?.findViewById<TextView>(R.id.tv_chat_menu_delete)?.visibility = if (showDelete) View.VISIBLE else View.GONE

        contentView?.findViewById<TextView>(R.id.tv_chat_menu_copy)?.setOnClickListener {
            Logger.d(TAG, "click copy")
            callback.onCopy()
            dismiss()
        }
        contentView?.findViewById<TextView>(R.id.tv_chat_menu_report)?.setOnClickListener {
            Logger.d(TAG, "click onReport")
            callback.onReport()
            dismiss()
        }
        contentView?.findViewById<TextView>(R.id.tv_chat_menu_delete)?.setOnClickListener {
            Logger.d(TAG, "click delete")
            callback.onDelete()
            dismiss()
        }
    }

    /**
     * Each method runs before the popup dismisses itself.
     */
    interface IClickCallBack {
        /**
         * 复制消息的回调
         */
        fun onCopy()

        /**
         * 删除消息的回调
         */
        fun onDelete()

        /**
         * 举报
         */
        fun onReport()
    }
}
