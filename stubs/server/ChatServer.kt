// Stand-in for the app's backend (not available): the chat page's services. findYouPrivilege — the
// intimacy of two users ("intimacies" rows: uid, targetUid, intimacy, level, both directions kept
// alike; a gift raises it — TurnoverService calls onGift — by what the gift panel states, and the pair's couples
// level follows it by the "couplesLevels" rows: level, intimacy reached, the privilege it unlocks, pType 1 avatar
// frame or 2 bubble, and its icon; each change is pushed to both), their flipped chat ("flippedChats": uid,
// targetUid, endTime; openFlippedChat writes it, ending
// "days" after — refused with -3 while one has not ended —, credits the be-opened user's reward in coins and pushes openFlippedChatNotice to both) and its
// config ("flippedChatConfig": rewards, days, the opening words and picture); spfImdock — the free messages a user has
// (users row "freeMsgNum"), free video vouchers ("vouchers": uuid, uid, used), flipped-chat invites
// (at most 3 a day), chat cards (bought through the pay channel), the stored texts between two users (not the withdrawn ones),
// and each user's own topics ("imTopics" type 1 rows: id, uid, name, text, top — pinned first, at most
// TOPIC_MAX, added approved).
package server

import com.girgir.proto.nano.FindYouPrivilege
import com.girgir.proto.nano.FindYouYrpcNotice
import com.girgir.proto.nano.GirgirNotice
import com.girgir.proto.relation.nano.Guard
import com.yy.spf.proto.nano.SpfImdock
import org.json.JSONObject

private fun rows(name: String) = Server.state.table(name)

private fun between(row: JSONObject, uid: Long, target: Long) =
    (row.optLong("uid") == uid && row.optLong("targetUid") == target) || (row.optLong("uid") == target && row.optLong("targetUid") == uid)

/** The pair's intimate chat, while it has not ended. */
private fun flippedOpen(uid: Long, target: Long) = rows("flippedChats").any { between(it, uid, target) && it.optLong("endTime") > System.currentTimeMillis() }

fun intimacy(uid: Long, target: Long) = rows("intimacies").firstOrNull { between(it, uid, target) }

object FindYouPrivilegeService : Server.Service("findYouPrivilege") {
    /** [count] of [gift] from [uid] to [toUid]: the pair's intimacy grows by the gift's desc intimacy (else its price) each. */
    fun onGift(uid: Long, toUid: Long, gift: JSONObject, count: Int) {
        val row = intimacy(uid, toUid) ?: JSONObject().put("uid", uid).put("targetUid", toUid).also { rows("intimacies").add(it) }
        val value = row.optLong("intimacy") + (gift.optJSONObject("desc")?.optLong("intimacy", gift.optLong("price")) ?: gift.optLong("price")) * count
        row.put("intimacy", value)
        val from = row.optInt("level")
        val unlocked = rows("couplesLevels").filter { it.optInt("level") > from && it.optLong("intimacy") <= value }
        val level = unlocked.maxOfOrNull { it.optInt("level") } ?: from
        row.put("level", level)
        for ((self, other) in listOf(uid to toUid, toUid to uid)) {
            Server.unicast(self, "girgirNotice", "updateUserIntimacyUnicast", GirgirNotice.UpdateUserIntimacyUnicast().apply {
                userIntimacy = GirgirNotice.UserIntimacy().apply { this.uid = other; targetUid = other; intimacy = value; intimateScore = value }
            })
            if (level == from) continue
            Server.unicast(self, "girgirNotice", "couplesPLevelChangeUniCast", GirgirNotice.CouplesPLevelChangeUniCast().apply {
                this.uid = self; targetUid = other; this.level = level.toLong()
            })
            unlocked.forEach {
                Server.unicast(self, "girgirNotice", "unLockCouplesPUniCast", GirgirNotice.UnLockCouplesPUniCast().apply {
                    this.uid = self; targetUid = other; this.level = it.optInt("level"); type = it.optInt("pType")
                })
            }
        }
    }

    init {
        on("getUserIntimacy") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirNotice.GetUserIntimacyReq())
            GirgirNotice.GetUserIntimacyResp().apply {
                intimacies = req.uids.map { target ->
                    GirgirNotice.UserIntimacy().apply { targetUid = target; intimacy = intimacy(uid, target)?.optLong("intimacy") ?: 0 }
                }.toTypedArray()
            }
        }
        on("queryIntimateCorner") { call ->
            val row = intimacy(call.loggedIn(), call.decode(FindYouPrivilege.QueryIntimateCornerReq()).targetUid)
            FindYouPrivilege.QueryIntimateCornerResp().apply { intimacy = row?.optLong("intimacy") ?: 0; level = row?.optInt("level") ?: 0 }
        }
        on("queryUserCouplesPrivilege") { call ->
            val uid = call.loggedIn()
            val target = call.decode(FindYouPrivilege.QueryUserCouplesPReq()).targetUid
            val pair = intimacy(uid, target)?.optInt("level") ?: 0
            // Both users of the pair hold the privileges of every level the pair reached.
            val privileges = FindYouPrivilege.CouplesPInfoList().apply {
                pInfoList = rows("couplesLevels").filter { it.optInt("level") in 1..pair }
                    .map { FindYouPrivilege.CouplesPInfo().apply { pType = it.optInt("pType"); icon = it.optString("icon") } }.toTypedArray()
            }
            FindYouPrivilege.QueryUserCouplesPResp().apply { level = pair; pInfoMap = hashMapOf(uid to privileges, target to privileges) }
        }
        on("getFlippedChat") { call ->
            val uid = call.loggedIn()
            val target = call.decode(FindYouPrivilege.GetFlippedChatReq()).targetUid
            val row = rows("flippedChats").firstOrNull { between(it, uid, target) }
            FindYouPrivilege.GetFlippedChatResp().apply {
                flippedChat = row?.let { FindYouPrivilege.FlippedChat().apply { this.uid = uid; targetUid = target; endTime = it.optLong("endTime") } }
            }
        }
        on("openFlippedChat") { call ->
            val uid = call.loggedIn()
            val target = call.decode(FindYouPrivilege.OpenFlippedChatReq()).targetUid
            if (flippedOpen(uid, target)) throw Server.Failure(-3, "亲密聊已开通")
            val config = rows("flippedChatConfig").firstOrNull() ?: JSONObject()
            val endTime = System.currentTimeMillis() + config.optLong("days", 1) * 86_400_000L
            rows("flippedChats").removeAll { between(it, uid, target) }
            rows("flippedChats").add(JSONObject().put("uid", uid).put("targetUid", target).put("endTime", endTime))
            val reward = config.optInt("beOpenCoinReward")
            TurnoverService.changeMoney(target, TurnoverService.COINS, reward.toLong())
            // Each side's notice names the other; the opener's (openType 0) sends the opening words and picture.
            fun chat(self: Long, other: Long, type: Int) = FindYouPrivilege.FlippedChat().apply { this.uid = self; targetUid = other; this.endTime = endTime; openType = type }
            for ((self, other, type) in listOf(Triple(uid, target, 0), Triple(target, uid, 1))) {
                Server.unicast(self, name, "openFlippedChatNotice", FindYouPrivilege.OpenFlippedChatNotice().apply {
                    flippedChat = chat(self, other, type); beOpenCoinReward = reward
                    openContent = config.optString("openContent"); icon = config.optString("icon"); svgaUrl = config.optString("svgaUrl")
                })
            }
            FindYouPrivilege.OpenFlippedChatResp().apply { flippedChat = chat(uid, target, 0) }
        }
        on("getFlippedChatConfig") { _ ->
            val config = rows("flippedChatConfig").firstOrNull()
            FindYouPrivilege.GetFlippedChatConfigResp().apply {
                beOpenCoinReward = config?.optInt("beOpenCoinReward") ?: 0
                missionCoinReward = config?.optInt("missionCoinReward") ?: 0
            }
        }
    }
}

object SpfImdockService : Server.Service("spfImdock") {
    private const val TOPIC_MAX = 10

    private fun ownTopics(uid: Long) = rows("imTopics").filter { it.optInt("type") == 1 && it.optLong("uid") == uid }

    private fun ownTopic(uid: Long, id: Long) = ownTopics(uid).firstOrNull { it.optLong("id") == id } ?: throw Server.Failure(Server.NOT_FOUND, "话题不存在")

    init {
        on("queryUserFreeMsgNum") { call ->
            SpfImdock.QueryUserFreeMsgNumResp().apply { num = Server.state.user(call.loggedIn())?.optInt("freeMsgNum") ?: 0 }
        }
        on("queryImInterceptStatus") { call ->
            SpfImdock.QueryImInterceptStatusResp().apply { selfFuzzySwitch = Server.state.user(call.loggedIn())?.optBoolean("fuzzySwitch") == true }
        }
        on("videoVoucherExchangeInIm") { call ->
            val uid = call.loggedIn()
            val uuid = call.decode(SpfImdock.VideoVoucherExchangeInImReq()).uuid
            val voucher = rows("vouchers").firstOrNull { it.optString("uuid") == uuid && it.optLong("uid") == uid && !it.optBoolean("used") }
                ?: throw Server.Failure(-1, "视频券已失效")
            voucher.put("used", true)
            Server.state.user(uid)?.let { it.put("freeVideoMinutes", it.optInt("freeVideoMinutes") + voucher.optInt("minutes", 1)) }
            SpfImdock.VideoVoucherExchangeInImResp()
        }
        on("checkFlippedChatInvite") { call ->
            val uid = call.loggedIn()
            val target = call.decode(SpfImdock.CheckFlippedChatInviteReq()).targetUid
            if (flippedOpen(uid, target)) throw Server.Failure(-3, "亲密聊已开通")
            SpfImdock.CheckFlippedChatInviteResp()
        }
        on("sendInviteImMsg") { call ->
            val uid = call.loggedIn()
            val target = call.decode(SpfImdock.SendInviteImMsgReq()).targetUid
            val dayStart = System.currentTimeMillis() / 86_400_000L * 86_400_000L
            val invites = rows("flippedInvites")
            if (invites.count { it.optLong("uid") == uid && it.optLong("time") >= dayStart } >= 3) throw Server.Failure(-5, "今日邀请次数已用完")
            val id = invites.size + 1L
            invites.add(JSONObject().put("id", id).put("uid", uid).put("targetUid", target).put("time", System.currentTimeMillis()))
            SpfImdock.SendInviteImMsgResp().apply { content = "邀请你开通亲密聊"; inviteId = id.toString() }
        }
        on("buyChatCard") { call ->
            val uid = call.loggedIn()
            val req = call.decode(SpfImdock.BuyChatCardReq())
            val order = PayChannel.Order("card-$uid-${System.currentTimeMillis()}", uid, req.productId, req.from)
            if (!PayChannel.pay(order)) throw Server.Failure(-1, "支付未完成")
            rows("chatCards").add(JSONObject().put("uid", uid).put("productId", req.productId))
            SpfImdock.BuyChatCardResp()
        }
        on("deduceVideoImIncome") { call ->
            val uid = call.loggedIn()
            val req = call.decode(SpfImdock.DeduceVideoImIncomeReq())
            val order = PayChannel.Order("video-$uid-${req.videoMsgRecordId}", uid, req.videoMsgRecordId, "video")
            if (!PayChannel.pay(order)) throw Server.Failure(-1, "支付未完成")
            SpfImdock.DeduceVideoImIncomeResp()
        }
        on("missYouClick") { call ->
            call.loggedIn()
            SpfImdock.MissYouClickResp()
        }
        on("queryHistoryIm") { call ->
            val uid = call.loggedIn()
            val req = call.decode(SpfImdock.QueryHistoryImReq())
            SpfImdock.QueryHistoryImResp().apply {
                msgs = rows("messages").filter {
                    !it.optBoolean("revoked") && (it.optLong("fromUid") == uid && it.optLong("toUid") == req.targetUid || it.optLong("fromUid") == req.targetUid && it.optLong("toUid") == uid) &&
                        (req.msgId == 0L || it.optLong("id") < req.msgId)
                }.map {
                    SpfImdock.HistoryIm().apply {
                        id = it.optLong("id"); fromUid = it.optLong("fromUid"); toUid = it.optLong("toUid")
                        uuid = it.optString("uuid"); text = it.optString("text"); time = it.optLong("time")
                    }
                }.toTypedArray()
            }
        }
        on("queryUserImTopics") { call ->
            val uid = call.loggedIn()
            FindYouYrpcNotice.QueryUserImTopicsResp().apply {
                lists = arrayOf(FindYouYrpcNotice.ImTopicWrapperListBean().apply {
                    type = 2
                    topicMaxNum = TOPIC_MAX
                    topics = ownTopics(uid).sortedWith(compareByDescending<JSONObject> { it.optLong("top") }.thenBy { it.optLong("id") }).map {
                        FindYouYrpcNotice.ImTopicWrapperModel().apply {
                            id = it.optLong("id"); topicName = it.optString("name"); textTopic = it.optString("text")
                            topicType = 1; auditType = it.optInt("auditType", 2)
                        }
                    }.toTypedArray()
                })
            }
        }
        on("topImTopic") { call ->
            val req = call.decode(FindYouYrpcNotice.ImTopicIdReq())
            ownTopic(call.loggedIn(), req.id).put("top", System.currentTimeMillis())
            FindYouYrpcNotice.ImTopicIdResp()
        }
        on("deleteImTopic") { call ->
            val row = ownTopic(call.loggedIn(), call.decode(FindYouYrpcNotice.ImTopicIdReq()).id)
            rows("imTopics").remove(row)
            FindYouYrpcNotice.ImTopicIdResp()
        }
        on("saveImTopic") { call ->
            val uid = call.loggedIn()
            val req = call.decode(FindYouYrpcNotice.SaveImTopicReq())
            if (req.textTopic.isBlank()) throw Server.Failure(400, "话题不能为空")
            val row = if (req.id != 0L) ownTopic(uid, req.id) else {
                if (ownTopics(uid).size >= TOPIC_MAX) throw Server.Failure(-2, "话题已达上限")
                JSONObject().put("id", (rows("imTopics").maxOfOrNull { it.optLong("id") } ?: 0L) + 1).put("uid", uid).put("type", 1)
                    .also { rows("imTopics").add(it) }
            }
            row.put("name", req.topicName).put("text", req.textTopic)
            FindYouYrpcNotice.SaveImTopicResp().apply { id = row.optLong("id") }
        }
        on("queryAllImTopicListV2") { call ->
            val uid = call.loggedIn()
            val req = call.decode(GirgirNotice.QueryAllImTopicListV2Req())
            GirgirNotice.QueryAllImTopicListV2Resp().apply {
                topics = rows("imTopics").filter { it.optInt("type") == req.type && (req.type != 1 || it.optLong("uid") == uid) }
                    .take(if (req.maxNum > 0) req.maxNum else Int.MAX_VALUE).map {
                        GirgirNotice.CustomizeImTopicV1().apply {
                            id = it.optLong("id"); textTopic = it.optString("text"); topicName = it.optString("name"); auditType = it.optInt("auditType", 2)
                        }
                    }.toTypedArray()
            }
        }
    }
}
