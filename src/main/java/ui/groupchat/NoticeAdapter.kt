/*
 * Adapts a list of HTML notice strings for a list view, inflating each row as a TextView that
 * shows the parsed HTML.
 */
package ui.groupchat

import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.norvino.voicegroup.R

import tv.athena.util.infix.uf97a_2

class NoticeAdapter(var items: List<String>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val contentView = uf97a_2.滑(parent, R.layout.groupchat_notice_item) as TextView
        // An empty string skips HTML parsing, so the fresh TextView keeps its layout's default
        // text.
        val s: String? = items[position].takeIf { !TextUtils.isEmpty(it) }
        s?.let {
            contentView.text = Html.fromHtml(it)
        }
        return contentView
    }

    override fun getItem(position: Int): String {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the item id.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }
}
