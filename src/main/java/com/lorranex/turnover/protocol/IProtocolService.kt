/*
 * The turnover service's calls, one per server function, each taking a request message and
 * answering through optional success and failure callbacks. initSender binds the sender the calls
 * use; Turnover.init does this when it binds the transport. setHeader and setContextId register
 * suppliers of shared headers and of the context id.
 */
package com.lorranex.turnover.protocol

import turnover.yrpc.message.AnchorRecvPropIdsRequest
import turnover.yrpc.message.AnchorRecvPropIdsResponse
import turnover.yrpc.message.AnchorRecvPropsRequest
import turnover.yrpc.message.AnchorRecvPropsResponse
import turnover.yrpc.message.ChargeCurrencyConfigRequest
import turnover.yrpc.message.ChargeCurrencyConfigResponse
import turnover.yrpc.message.ChargeCurrencyRequest
import turnover.yrpc.message.ChargeCurrencyResponse
import turnover.yrpc.message.ConsumeAndUseMultipleRequest
import turnover.yrpc.message.ConsumeAndUseMultipleResponse
import turnover.yrpc.message.ConsumeAndUseRequest
import turnover.yrpc.message.ConsumeAndUseResponse
import turnover.yrpc.message.ExchangeCurrencyRequest
import turnover.yrpc.message.ExchangeCurrencyResponse
import turnover.yrpc.message.GiftBagRequest
import turnover.yrpc.message.GiftBagResponse
import turnover.yrpc.message.PayPreCheckRequest
import turnover.yrpc.message.PayPreCheckResponse
import turnover.yrpc.message.PropDetailRequest
import turnover.yrpc.message.PropDetailResponse
import turnover.yrpc.message.PropSimpleRequest
import turnover.yrpc.message.PropSimpleResponse
import turnover.yrpc.message.PropsByAppIdRequest
import turnover.yrpc.message.PropsByAppIdResponse
import turnover.yrpc.message.RecvPropsRecRequest
import turnover.yrpc.message.RecvPropsRecResponse
import turnover.yrpc.message.SendPropsRecRequest
import turnover.yrpc.message.SendPropsRecResponse
import turnover.yrpc.message.ToInfoRequest
import turnover.yrpc.message.ToInfoResponse
import turnover.yrpc.message.UseItemRequest
import turnover.yrpc.message.UseItemResponse
import turnover.yrpc.message.UserAccountRequest
import turnover.yrpc.message.UserAccountResponse
import turnover.yrpc.message.UserCouponStoreRequest
import turnover.yrpc.message.UserCouponStoreResponse
import turnover.yrpc.message.UserPropsRequest
import turnover.yrpc.message.UserPropsResponse

/** The turnover service's calls (TurnoverYrpcService sends them through an IProtocolSender). */
interface IProtocolService {
    fun initSender(sender: IProtocolSender)

    /**
     * Takes a function rather than a map, so the headers can be produced when they are asked for;
     * null is accepted here.
     */
    fun setHeader(header: (() -> Map<String, String?>)?)

    /**
     * Unlike the header supplier, the context id supplier cannot be null.
     */
    fun setContextId(contextId: (() -> String))

    /**
     * chargeCurrency is the only call taking a client version as well as a trace id.
     * getChargeCurrencyConfig and getUserCouponStore take only a trace id, and the other calls
     * take neither.
     */
    fun chargeCurrency(traceId: String?, clientVersion: String?, request: ChargeCurrencyRequest, success: ISuccess<ChargeCurrencyResponse>?, fail: IFail?, header: Map<String, String?>?)

    /**
     * Each call pairs its request with an optional ISuccess, an optional IFail and an optional
     * per-call header map. On success, ISuccess receives a ProtocolResult of the response type
     * that matches the request.
     */
    fun consumeAndUse(request: ConsumeAndUseRequest, success: ISuccess<ConsumeAndUseResponse>?, fail: IFail?, header: Map<String, String?>?)

    /**
     * Has its own request and response types, separate from consumeAndUse.
     */
    fun consumeAndUseMultiple(request: ConsumeAndUseMultipleRequest, success: ISuccess<ConsumeAndUseMultipleResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun exchangeCurrency(request: ExchangeCurrencyRequest, success: ISuccess<ExchangeCurrencyResponse>?, fail: IFail?, header: Map<String, String?>?)

    /**
     * These two anchor queries use separate messages: one for prop ids, one for props.
     */
    fun getAnchorRecvPropIds(request: AnchorRecvPropIdsRequest, success: ISuccess<AnchorRecvPropIdsResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getAnchorRecvProps(request: AnchorRecvPropsRequest, success: ISuccess<AnchorRecvPropsResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getChargeCurrencyConfig(traceId: String?, request: ChargeCurrencyConfigRequest, success: ISuccess<ChargeCurrencyConfigResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getGiftBag(request: GiftBagRequest, success: ISuccess<GiftBagResponse>?, fail: IFail?, header: Map<String, String?>?)

    /**
     * Three queries by app id that differ only in their request and response types: detail, simple
     * and full list.
     */
    fun getPropDetailByAppId(request: PropDetailRequest, success: ISuccess<PropDetailResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getPropSimpleByAppId(request: PropSimpleRequest, success: ISuccess<PropSimpleResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getPropsByAppId(request: PropsByAppIdRequest, success: ISuccess<PropsByAppIdResponse>?, fail: IFail?, header: Map<String, String?>?)

    /**
     * Received and sent records are separate calls with their own message types.
     */
    fun getRecvPropsRec(request: RecvPropsRecRequest, success: ISuccess<RecvPropsRecResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getSendPropsRec(request: SendPropsRecRequest, success: ISuccess<SendPropsRecResponse>?, fail: IFail?, header: Map<String, String?>?)

    /**
     * Account, coupon store and props are each fetched by their own call.
     */
    fun getUserAccount(request: UserAccountRequest, success: ISuccess<UserAccountResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getUserCouponStore(traceId: String?, request: UserCouponStoreRequest, success: ISuccess<UserCouponStoreResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun getUserProps(request: UserPropsRequest, success: ISuccess<UserPropsResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun payPreCheck(request: PayPreCheckRequest, success: ISuccess<PayPreCheckResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun toInfo(request: ToInfoRequest, success: ISuccess<ToInfoResponse>?, fail: IFail?, header: Map<String, String?>?)

    fun useItem(request: UseItemRequest, success: ISuccess<UseItemResponse>?, fail: IFail?, header: Map<String, String?>?)
}
