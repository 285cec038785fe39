package com.dorvarex.girgir.im.ui.session.holder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.dorvarex.girgir.framework.widget.banner.CBViewHolderCreator
import com.dorvarex.girgir.framework.widget.banner.ConvenientBanner
import com.dorvarex.girgir.im.R
import com.dorvarex.girgir.im.data.db.relation.SessionWithUsers
import com.dorvarex.girgir.im.ui.session.data.FamilySessionData
import com.dorvarex.girgir.im.ui.session.data.IMBannerData
import com.dorvarex.girgir.im.ui.session.data.SessionItemData
import com.dorvarex.girgir.im.ui.session.data.UnresponseData
import com.dorvarex.girgir.im.ui.session.data.VisitRecordData
import com.dorvarex.girgir.im.ui.session.data.OneKeyProtectData
import com.dorvarex.girgir.schemalaunch.IUriService
import com.girgir.proto.svc.implay.nano.Implay
import service.ServiceLocator
import sessionentry.CustomerServiceData
import sessionentry.GroupChatSquareData
import ui.banner.BannerImageHolder

/** Draws the rows of one type ([itemType]) of the session list from [layoutId]. */
abstract class SessionBaseHolder(val itemType: Int, @LayoutRes val layoutId: Int) {
    var fromDialog = false

    /** The child views whose taps go to the list's child-click listener. */
    open val childViewIds = intArrayOf()

    abstract fun bind(view: View, data: SessionItemData)

    protected fun View.text(id: Int, text: CharSequence?) = findViewById<TextView>(id).let {
        it.text = text
        it.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

/** A chat: the other user's name, the last message, the unread count, intimacy and guard, the long-idle delete tip. */
class SessionItemHolder : SessionBaseHolder(1, R.layout.im_item_session) {
    override val childViewIds = intArrayOf(R.id.im_close_delete_tips)

    override fun bind(view: View, data: SessionItemData) {
        val item = data as SessionWithUsers
        val session = item.session
        view.text(R.id.tv_session_name, item.user?.nickname?.takeIf { it.isNotEmpty() } ?: session.sessionUid.toString())
        view.text(R.id.tv_session_msg, item.lastMsg?.textInfo?.text)
        view.text(R.id.tv_session_unread, session.unreadCount.takeIf { it > 0 }?.toString())
        view.text(R.id.tv_session_intimacy, session.intimateScore.takeIf { it > 0 }?.let { view.context.getString(R.string.im_session_intimacy, it) })
        view.text(R.id.tv_session_guard, if (session.isGuard) view.context.getString(R.string.im_session_guard) else null)
        view.findViewById<View>(R.id.ll_delete_tips).visibility = if (item.showDeleteSessionTips) View.VISIBLE else View.GONE
    }
}

/** The banners, turning; each page is a [BannerImageHolder], and a tap opens its banner's page. */
class IMBannerItemHolder : SessionBaseHolder(2, R.layout.im_item_session_banner) {
    override fun bind(view: View, data: SessionItemData) {
        val banners = (data as IMBannerData).bannerList
        @Suppress("UNCHECKED_CAST")
        (view as ConvenientBanner<String>).setPages({ pages() }, banners.map { it.imageUrl })
            .setOnItemClickListener { ServiceLocator.getService(IUriService::class.java)?.openUri(banners[it].jumpUrl) }
            .startTurning(3000)
    }

    private fun pages() = object : CBViewHolderCreator<String> {
        val page = BannerImageHolder()

        override fun createView(context: Context) = page.createView(context)!!

        override fun updateUI(view: View, position: Int, data: String) = page.updateUI(view.context, position, data)
    }
}

/** An entry row: a title, a line and a count. */
abstract class EntryItemHolder(itemType: Int) : SessionBaseHolder(itemType, R.layout.im_item_session_entry) {
    abstract fun texts(view: View, data: SessionItemData): Triple<String, String?, Int>

    override fun bind(view: View, data: SessionItemData) {
        val (title, content, count) = texts(view, data)
        view.text(R.id.tv_entry_title, title)
        view.text(R.id.tv_entry_content, content)
        view.text(R.id.tv_entry_count, count.takeIf { it > 0 }?.toString())
        view.text(R.id.tv_group_chat_session_apply, null)
    }
}

class UnResponseItemHolder : EntryItemHolder(3) {
    override fun texts(view: View, data: SessionItemData) =
        Triple(view.context.getString(R.string.im_unresponse_title), view.context.getString(R.string.im_unresponse_content), 0)
}

class VisitRecordItemHolder : EntryItemHolder(4) {
    override fun texts(view: View, data: SessionItemData) = (data as VisitRecordData).let {
        Triple(view.context.getString(R.string.im_visit_record_title), it.visiter, it.unReadSum)
    }
}

class SessionAdItemHolder : EntryItemHolder(5) {
    /** The ad row: the server's ad ([bean]) and whether the user has opened it. */
    open class SessionAdData(val bean: Implay.FakeAdBean?) : SessionItemData {
        var isShown: Boolean? = false

        override fun getItemType() = 5
    }

    override fun texts(view: View, data: SessionItemData) = Triple((data as SessionAdData).bean?.title ?: "", null, 0)
}

/** The ad row as the view model makes it, with its red packet and receive state. */
class SessionItemAdHolder {
    companion object {
        class AdItem(bean: Implay.FakeAdBean?, val hongBaoAd: Implay.HongBaoAd?, val recvStatus: Int, val isFlipped: Boolean) :
            SessionAdItemHolder.SessionAdData(bean)
    }
}

class CustomerServiceItemHolder : EntryItemHolder(6) {
    override fun texts(view: View, data: SessionItemData) = (data as CustomerServiceData).resp.let {
        Triple(it?.title ?: "", it?.content, 0)
    }
}

class GroupChatSquareHolder : EntryItemHolder(7) {
    override fun texts(view: View, data: SessionItemData) =
        Triple(view.context.getString(R.string.im_group_square_title), view.context.getString(R.string.im_group_square_content), 0)
}

/** The family group chat; its apply count is a tappable child. */
open class FamilySessionItemHolder : EntryItemHolder(8) {
    override val childViewIds = intArrayOf(R.id.tv_group_chat_session_apply)

    override fun texts(view: View, data: SessionItemData) = (data as FamilySessionData).let { Triple(it.session.name, it.session.lastMsg, 0) }

    override fun bind(view: View, data: SessionItemData) {
        super.bind(view, data)
        val applyNum = (data as FamilySessionData).applyNum
        view.text(R.id.tv_group_chat_session_apply, applyNum.takeIf { it > 0 }?.let { view.context.getString(R.string.im_group_apply_num, it) })
    }
}

/** The family group chat under its other name (the first holder of a type draws its rows). */
class MyGroupChatSessionItemHolder : FamilySessionItemHolder()

class OneKeyProtectItemHolder : EntryItemHolder(9) {
    override fun texts(view: View, data: SessionItemData) =
        Triple(view.context.getString(R.string.im_one_key_protect_title), null, 0)
}
