package com.dorvarex.girgir.im.ui.session.data

import com.dorvarex.girgir.framework.widget.paging.adapter.DifferData
import com.girgir.proto.nano.GirgirUser
import com.girgir.proto.svc.implay.nano.Implay
import family.FamilySession

/**
 * A row of the session list; its type picks the holder and the tap: 1 session, 2 banner,
 * 3 unresponse, 4 visit record, 5 ad, 6 customer service, 7 group square, 8 family group,
 * 9 one-key protect.
 */
interface SessionItemData : DifferData {
    fun getItemType(): Int
}

/** Up to 3 banners above the sessions. */
class IMBannerData(val bannerList: List<Implay.ImBanner>) : SessionItemData {
    override fun getItemType() = 2
}

/** The recent-visitor row: the first visitor's name, how many visited unseen, and who. */
class VisitRecordData(var visiter: String, var unReadSum: Int, var users: Array<GirgirUser.UserInfo>) : SessionItemData {
    override fun getItemType() = 4
}

/** The unresponsive-chats row; shown only when [showEntrance]. */
class UnresponseData(val showEntrance: Boolean) : SessionItemData {
    override fun getItemType() = 3
}

/** The user's family group chat and how many apply to join it. */
class FamilySessionData(var session: FamilySession, var applyNum: Int) : SessionItemData {
    override fun getItemType() = 8
}

/** The one-key-protect tip row. */
class OneKeyProtectData : SessionItemData {
    override fun getItemType() = 9
}
