package sessionentry

import com.dorvarex.girgir.im.ui.session.data.SessionItemData
import com.girgir.proto.svc.implay.nano.Implay

/** The customer-service row, shown when the server's [resp] says so. */
class CustomerServiceData(val resp: Implay.GetCustomerServiceResp?) : SessionItemData {
    override fun getItemType() = 6
}

typealias CustomerServiceEntry = CustomerServiceData

/** The group-square row, shown when [isShow]. */
class GroupChatSquareData(val isShow: Boolean) : SessionItemData {
    override fun getItemType() = 7
}

typealias GroupChatEntry = GroupChatSquareData
