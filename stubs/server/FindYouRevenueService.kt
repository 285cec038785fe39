// Stand-in for the app's backend (not available): findYouRevenue's customer-service contact, the "url"
// of the caller's "customerService" row (uid, or none for everyone), as the chat tab's entry row reads it.
package server

import com.girgir.proto.svc.revenue.nano.Revenue

object FindYouRevenueService : Server.Service("findYouRevenue") {
    init {
        on("queryCustomerService") { call ->
            val uid = call.loggedIn()
            val row = Server.state.table("customerService").firstOrNull { !it.has("uid") || it.optLong("uid") == uid }
            Revenue.QueryCustomerServiceResp().apply { url = row?.optString("url") ?: "" }
        }
    }
}
