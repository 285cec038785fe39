/*
 * Every method has an empty default body, so a listener overrides only the pushes it handles. It
 * is registered with the ProtocolPbListener overload of addMessageListener.
 */
package com.lorranex.turnover.protocol.service

import turnoverproto.ConsumeConfirmMessage
import turnoverproto.CurrencyChargeMessage
import turnoverproto.CurrencyOrPropsUpdateMessage
import turnoverproto.GiftBagAddMessage
import turnoverproto.PropComboFinishMessage
import turnoverproto.PropUsedMessage
import turnoverproto.PropUsedMultipleMessage

/** The turnover pushes, decoded: unicasts to this user and broadcasts to its groups. */
interface ProtocolPbListener {
    fun onCurrencyCharge(message: CurrencyChargeMessage) {}

    fun onGiftBagAdd(message: GiftBagAddMessage) {}

    /**
     * This CurrencyOrPropsUpdateMessage is the turnoverproto push type, not the privacy objects of
     * the same name in com.lorranex.meta.privacy.
     */
    fun onCurrencyOrPropsUpdate(message: CurrencyOrPropsUpdateMessage) {}

    fun onPropComboFinish(message: PropComboFinishMessage) {}

    fun onUsed(message: PropUsedMessage) {}

    fun onUsedMultiple(message: PropUsedMultipleMessage) {}

    fun onConsumeConfirm(message: ConsumeConfirmMessage) {}
}
