// Stand-in for the app's backend (not available): the turnover service — coins (currency type 76,
// the "coins" of the "balances" rows; 77 gold, "gold"), the gift list ("gifts"; one whose desc names currencyType 77 is
// paid in gold, else in coins), gift bags ("giftBags": uid, propId, count), sent gifts ("giftRecords") and top-up orders ("charges"). Each
// answer is computed from those rows; a top-up is put to the pay channel (PayChannel) and adds
// coins only when paid. Changes are unicast as the TurnoverPbUnicast pushes; a gift raises the pair's intimacy (FindYouPrivilegeService).
package server

import com.google.protobuf.nano.MessageNano
import org.json.JSONObject
import turnover.yrpc.message.*
import turnoverproto.CurrencyChargeMessage
import turnoverproto.CurrencyOrPropsUpdateMessage
import turnoverproto.GiftBagAddMessage
import java.util.UUID

/**
 * Every balance change goes through changeMoney. It creates the user's balances row on first use,
 * refuses a result below zero with NOT_ENOUGH_GOLD for gold or NOT_ENOUGH_MONEY otherwise before
 * writing anything, and then pushes the new amount. send checks the count and the recipients,
 * prices the gift at price × count per recipient in the currency its desc names, and takes the
 * whole sum in one changeMoney before any give, so a refused payment records no gift. For example,
 * a 10-coin gift with count 3 sent to two users takes 60 coins and writes two records of amount
 * 30. give writes the record, pushes the props to the receiver and reports the gift to
 * GirgirGuardService and FindYouPrivilegeService. UseItem reaches give from the bag with amount 0
 * and charges nothing. Handlers run inside Server.call, which is synchronized, so their
 * read-modify-write of rows does not interleave with other calls made through it.
 */
object TurnoverService : Server.Service("TurnoverSvcYrpcService") {
    const val COINS = 76
    const val GOLD = 77
    /** Refusals: too few coins for the gift or exchange; too few of a bag's gift; no such gift; too few gold. */
    const val NOT_ENOUGH_MONEY = 1001
    const val NOT_ENOUGH_PROPS = 1002
    const val NO_SUCH_PROP = 1003
    const val NOT_ENOUGH_GOLD = 1004
    const val UNICAST = "TurnoverPbUnicast"

    private val state get() = Server.state

    private fun balance(uid: Long): JSONObject = state.table("balances").firstOrNull { it.optLong("uid") == uid }
        ?: JSONObject().put("uid", uid).also { state.table("balances").add(it) }

    private fun key(type: Int) = if (type == GOLD) "gold" else "coins"

    private fun accounts(uid: Long) = arrayOf(COINS, GOLD).map { t ->
        CurrencyAccount().apply { currencyType = t; amount = balance(uid).optLong(key(t)) }
    }.toTypedArray()

    private fun gift(propId: Int) = state.table("gifts").firstOrNull { it.optInt("propId") == propId }
        ?: throw Server.Failure(NO_SUCH_PROP, "礼物不存在")

    private fun prop(row: JSONObject, count: Int = 0) = PropInfo().apply {
        propId = row.optInt("propId"); name = row.optString("name"); type = row.optInt("type")
        price = row.optLong("price"); icon = row.optString("icon"); description = row.optString("description")
        desc = row.optJSONObject("desc")?.toString() ?: ""; this.count = count
    }

    private fun bag(uid: Long) = state.table("giftBags").filter { it.optLong("uid") == uid && it.optInt("count") > 0 }
        .map { prop(gift(it.optInt("propId")), it.optInt("count")) }.toTypedArray()

    /** Moves [delta] of currency [type] for [uid] and pushes the new amount to that user. */
    internal fun changeMoney(uid: Long, type: Int, delta: Long): Long {
        val row = balance(uid)
        val amount = row.optLong(key(type)) + delta
        if (amount < 0) throw if (type == GOLD) Server.Failure(NOT_ENOUGH_GOLD, "金币不足") else Server.Failure(NOT_ENOUGH_MONEY, "余额不足")
        row.put(key(type), amount)
        push(uid, "CurrencyOrPropsUpdate", CurrencyOrPropsUpdateMessage().apply { this.uid = uid; currencyType = type; this.amount = amount })
        return amount
    }

    /** Gives [count] of [propId] from [uid] to [toUid]: a record, and a props push to the receiver. */
    private fun give(uid: Long, toUid: Long, propId: Int, count: Int, amount: Long) {
        state.table("giftRecords").add(JSONObject().put("uid", uid).put("toUid", toUid).put("propId", propId)
            .put("count", count).put("amount", amount).put("time", System.currentTimeMillis()))
        push(toUid, "CurrencyOrPropsUpdate", CurrencyOrPropsUpdateMessage().apply { this.uid = toUid; this.propId = propId; propCount = count; fromUid = uid })
        GirgirGuardService.onGift(uid, toUid, propId, count)
        FindYouPrivilegeService.onGift(uid, toUid, gift(propId), count)
    }

    private fun send(uid: Long, toUids: List<Long>, propId: Int, count: Int): Long {
        if (count <= 0 || toUids.isEmpty()) throw Server.Failure(NO_SUCH_PROP, "没有要送的礼物")
        val price = gift(propId).optLong("price") * count
        // A gift is paid in the currency its desc names (77 gold), else in coins.
        val type = if (gift(propId).optJSONObject("desc")?.optInt("currencyType") == GOLD) GOLD else COINS
        val balance = changeMoney(uid, type, -price * toUids.size)
        toUids.forEach { give(uid, it, propId, count, price) }
        return balance
    }

    private fun push(uid: Long, function: String, message: MessageNano) = Server.unicast(uid, UNICAST, function, message)

    private fun records(match: (JSONObject) -> Boolean) = state.table("giftRecords").filter(match).map {
        PropRecord().apply { uid = it.optLong("uid"); toUid = it.optLong("toUid"); propId = it.optInt("propId")
            count = it.optInt("count"); amount = it.optLong("amount"); time = it.optLong("time") }
    }.toTypedArray()

    /** Adds [count] of [propId] to [uid]'s gift bag, as an activity or a reward does, and pushes it. */
    fun addToBag(uid: Long, propId: Int, count: Int) {
        val row = state.table("giftBags").firstOrNull { it.optLong("uid") == uid && it.optInt("propId") == propId }
            ?: JSONObject().put("uid", uid).put("propId", propId).also { state.table("giftBags").add(it) }
        row.put("count", row.optInt("count") + count)
        push(uid, "GiftBagAdd", GiftBagAddMessage().apply { this.uid = uid; this.propId = propId; this.count = count })
    }

    init {
        on("GetUserAccount") { call ->
            val uid = call.loggedIn()
            UserAccountResponse().apply {
                accounts = accounts(uid)
                expand = JSONObject().put("totalIncome", balance(uid).optDouble("totalIncome", 0.0)).toString()
            }
        }
        on("ChargeCurrency") { call ->
            val uid = call.loggedIn()
            val req = call.decode(ChargeCurrencyRequest())
            val order = PayChannel.Order(UUID.randomUUID().toString(), uid, req.amount, req.payChannel)
            val paid = req.amount > 0 && PayChannel.pay(order)
            state.table("charges").add(JSONObject().put("orderId", order.orderId).put("uid", uid).put("amount", req.amount)
                .put("paid", paid).put("extra", req.extra))
            val balance = if (paid) changeMoney(uid, COINS, req.amount) else balance(uid).optLong("coins")
            push(uid, "CurrencyCharge", CurrencyChargeMessage().apply {
                this.uid = uid; orderId = order.orderId; currencyType = COINS; amount = req.amount; status = if (paid) 1 else 0 })
            ChargeCurrencyResponse().apply { orderId = order.orderId; status = if (paid) 1 else 0; this.balance = balance }
        }
        on("GetChargeCurrencyConfig") {
            ChargeCurrencyConfigResponse().apply {
                options = state.table("chargeOptions").map { CurrencyAccount().apply { currencyType = COINS; amount = it.optLong("amount") } }.toTypedArray()
            }
        }
        on("ConsumeAndUse") { call ->
            val req = call.decode(ConsumeAndUseRequest())
            val balance = send(call.loggedIn(), listOf(req.toUid), req.propId, req.count)
            ConsumeAndUseResponse().apply { this.balance = balance; cost = gift(req.propId).optLong("price") * req.count }
        }
        on("ConsumeAndUseMultiple") { call ->
            val req = call.decode(ConsumeAndUseMultipleRequest())
            val balance = send(call.loggedIn(), req.toUids.toList(), req.propId, req.count)
            ConsumeAndUseMultipleResponse().apply { this.balance = balance; cost = gift(req.propId).optLong("price") * req.count * req.toUids.size }
        }
        on("ExchangeCurrency") { call ->
            val uid = call.loggedIn()
            val req = call.decode(ExchangeCurrencyRequest())
            changeMoney(uid, req.fromType, -req.amount)
            changeMoney(uid, req.toType, req.amount)
            ExchangeCurrencyResponse().apply { accounts = accounts(uid) }
        }
        on("GetAnchorRecvPropIds") { call ->
            val req = call.decode(AnchorRecvPropIdsRequest())
            AnchorRecvPropIdsResponse().apply { propIds = records { it.optLong("toUid") == req.anchorUid }.map { it.propId }.distinct().toIntArray() }
        }
        on("GetAnchorRecvProps") { call ->
            val req = call.decode(AnchorRecvPropsRequest())
            AnchorRecvPropsResponse().apply {
                props = records { it.optLong("toUid") == req.anchorUid }.groupBy { it.propId }
                    .map { (id, list) -> prop(gift(id), list.sumOf { it.count }) }.toTypedArray()
            }
        }
        on("GetGiftBag") { call -> GiftBagResponse().apply { props = bag(call.loggedIn()) } }
        on("GetUserProps") { call -> UserPropsResponse().apply { props = bag(call.loggedIn()) } }
        on("PayPreCheck") { call ->
            val req = call.decode(PayPreCheckRequest())
            val coins = balance(call.loggedIn()).optLong("coins")
            PayPreCheckResponse().apply { enough = coins >= req.amount; balance = coins }
        }
        on("GetPropsByAppId") { PropsByAppIdResponse().apply { props = state.table("gifts").map { prop(it) }.toTypedArray() } }
        on("GetRecvPropsRec") { call -> call.loggedIn(); val uid = call.decode(RecvPropsRecRequest()).uid; RecvPropsRecResponse().apply { records = records { it.optLong("toUid") == uid } } }
        on("GetSendPropsRec") { call -> val uid = call.loggedIn(); SendPropsRecResponse().apply { records = records { it.optLong("uid") == uid } } }
        on("ToInfo") { call ->
            val req = call.decode(ToInfoRequest())
            ToInfoResponse().apply { toUid = req.toUid; received = records { it.optLong("toUid") == req.toUid }.sumOf { it.amount } }
        }
        on("UseItem") { call ->
            val uid = call.loggedIn()
            val req = call.decode(UseItemRequest())
            val row = state.table("giftBags").firstOrNull { it.optLong("uid") == uid && it.optInt("propId") == req.propId }
            if (req.count <= 0 || row == null || row.optInt("count") < req.count) throw Server.Failure(NOT_ENOUGH_PROPS, "背包里的礼物不够")
            row.put("count", row.optInt("count") - req.count)
            give(uid, req.toUid, req.propId, req.count, 0)
            UseItemResponse().apply { props = bag(uid) }
        }
        on("GetUserCouponStore") { call ->
            val uid = call.loggedIn()
            UserCouponStoreResponse().apply {
                coupons = state.table("coupons").filter { it.optLong("uid") == uid }.map { prop(gift(it.optInt("propId")), it.optInt("count")) }.toTypedArray()
            }
        }
    }

    /** The props service: one gift's detail and the ids of the app's gifts. */
    object Props : Server.Service(turnover.yrpc.PropService.serviceName()) {
        init {
            on("GetPropDetailByAppId") { call -> PropDetailResponse().apply { prop = prop(gift(call.decode(PropDetailRequest()).propId)) } }
            on("GetPropSimpleByAppId") { PropSimpleResponse().apply { propIds = state.table("gifts").map { it.optInt("propId") }.toIntArray() } }
        }
    }
}
