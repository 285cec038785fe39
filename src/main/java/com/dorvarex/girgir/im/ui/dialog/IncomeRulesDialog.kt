package com.dorvarex.girgir.im.ui.dialog

/** How the coins of an income record were earned. */
class IncomeRulesDialog : TextDialog() {
    private var coinNum = 0L

    fun create(recordId: Long, senderUid: Long, insertTime: Long, coinNum: Long): IncomeRulesDialog? = apply { this.coinNum = coinNum }

    override fun text() = "聊天收益 $coinNum 金币"
}
