/*
 * Adapts the turnover protocol service interface onto a generic protocol sender: each public call
 * picks a fixed method name, merges headers, resolves a context id and hands the request to
 * sendRequest with a typed callback. sendRequest wraps that callback in ReportingCallback, which
 * forwards the outcome and then reports the return code and latency, so every reply passes through
 * two layers before the caller's success or fail handler runs. The sender, header provider and
 * context-id provider are mutable state set by initSender, setHeader and setContextId. initSender
 * must run first, or requests are dropped with no callback. Two prop queries also time themselves
 * and report through the pay reporter.
 */
package turnover.yrpc

import com.google.protobuf.nano.MessageNano
import com.lorranex.turnover.Turnover
import com.lorranex.turnover.protocol.IFail
import com.lorranex.turnover.protocol.IProtocolSender
import com.lorranex.turnover.protocol.IProtocolService
import com.lorranex.turnover.protocol.ISuccess
import com.lorranex.turnover.protocol.service.IProtocolCallback
import org.json.JSONObject
import turnover.protocol.ProtocolError
import turnover.protocol.ProtocolResult
import turnover.report.ReporterHolder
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

class TurnoverYrpcService : IProtocolService {

    companion object {
        /**
         * Exposed to Java as a mutable static field and read on each call, so reassigning it
         * redirects every later request except the two prop queries, which take their service name
         * from PropService.
         */
        @JvmField
        var serviceName = "TurnoverSvcYrpcService"
    }

    /**
     * Null until initSender is called; while it is null, the safe call in sendRequest skips the
     * send, so neither success nor fail ever fires.
     */
    private var sender: IProtocolSender? = null

    /**
     * Invoked afresh on every request by mergeHeaders, so headers it computes can change between
     * calls; null means there are no common headers.
     */
    private var header: (() -> Map<String, String?>)? = null

    /**
     * Invoked once per request by getContextId; when null, a millisecond timestamp string is used
     * instead.
     */
    private var contextId: (() -> String)? = null

    /**
     * Each callback class pairs a response factory with the caller's optional handlers: get()
     * supplies a new, empty response each time it is called, and the two protocol hooks pass the
     * outcome through unchanged. A null success or fail handler turns that outcome into a no-op.
     * This one serves getAnchorRecvPropIds, which is sent without a trace id.
     */
    class AnchorRecvPropIdsCallback(
        private val success: ISuccess<AnchorRecvPropIdsResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<AnchorRecvPropIdsResponse> {
        override fun get(): AnchorRecvPropIdsResponse {
            return AnchorRecvPropIdsResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<AnchorRecvPropIdsResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves getAnchorRecvProps with the same pass-through shape; its only reporting is the
     * ReportingCallback wrapper that sendRequest adds.
     */
    class AnchorRecvPropsCallback(
        private val success: ISuccess<AnchorRecvPropsResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<AnchorRecvPropsResponse> {
        override fun get(): AnchorRecvPropsResponse {
            return AnchorRecvPropsResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<AnchorRecvPropsResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves chargeCurrency, one of only three calls whose request carries the caller's trace id
     * to the sender.
     */
    class ChargeCurrencyCallback(
        private val success: ISuccess<ChargeCurrencyResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<ChargeCurrencyResponse> {
        override fun get(): ChargeCurrencyResponse {
            return ChargeCurrencyResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<ChargeCurrencyResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves getChargeCurrencyConfig, which also passes the caller's trace id; unlike
     * chargeCurrency, it sends the request without touching the extra field.
     */
    class ChargeCurrencyConfigCallback(
        private val success: ISuccess<ChargeCurrencyConfigResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<ChargeCurrencyConfigResponse> {
        override fun get(): ChargeCurrencyConfigResponse {
            return ChargeCurrencyConfigResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<ChargeCurrencyConfigResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves consumeAndUse; its forwarding is identical to ConsumeAndUseMultipleCallback, and only
     * the response type differs.
     */
    class ConsumeAndUseCallback(
        private val success: ISuccess<ConsumeAndUseResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<ConsumeAndUseResponse> {
        override fun get(): ConsumeAndUseResponse {
            return ConsumeAndUseResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<ConsumeAndUseResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves exchangeCurrency, which, unlike chargeCurrency, neither adds a trace id nor rewrites
     * the request's extra field.
     */
    class ExchangeCurrencyCallback(
        private val success: ISuccess<ExchangeCurrencyResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<ExchangeCurrencyResponse> {
        override fun get(): ExchangeCurrencyResponse {
            return ExchangeCurrencyResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<ExchangeCurrencyResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves getGiftBag; the caller sees the result only after the ReportingCallback wrapper has
     * forwarded it, and the return-code report follows the handler.
     */
    class GiftBagCallback(
        private val success: ISuccess<GiftBagResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<GiftBagResponse> {
        override fun get(): GiftBagResponse {
            return GiftBagResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<GiftBagResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves payPreCheck, which is sent under the configurable serviceName without a trace id.
     */
    class PayPreCheckCallback(
        private val success: ISuccess<PayPreCheckResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<PayPreCheckResponse> {

        override fun get(): PayPreCheckResponse {
            return PayPreCheckResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<PayPreCheckResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves toInfo; a null success handler drops the reply, but the wrapper still reports its
     * return code and latency.
     */
    class ToInfoCallback(
        private val success: ISuccess<ToInfoResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<ToInfoResponse> {
        override fun get(): ToInfoResponse {
            return ToInfoResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<ToInfoResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Adds a pay report on top of forwarding: startTime is the moment getPropDetailByAppId was
     * entered, and request supplies the prop id for the report. The caller's handler runs before
     * the report, so an exception thrown by that handler skips the report for that reply.
     */
    class PropDetailCallback(
        private val success: ISuccess<PropDetailResponse>?,
        private val startTime: Long,
        private val request: PropDetailRequest,
        private val fail: IFail?
    ) : IProtocolCallback<PropDetailResponse> {
        override fun get(): PropDetailResponse {
            return PropDetailResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<PropDetailResponse>) {
            success?.onSuccess(result)
            // Reports the latency since startTime, the server code and subCode, and the prop id as
            // text; the uid falls back to 0 when no rpc service is set. For example, a startTime
            // of 1000 and a reply at 1250 report 250 ms.
            Turnover.payReport.actPropDetail(
                Turnover.rpcService?.uid ?: 0,
                System.currentTimeMillis() - startTime,
                result.code,
                "Success",
                request.propId.toString(),
                result.subCode
            )
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
            // On failure, the code comes from the protocol error and subCode is fixed at 0,
            // because there is no server result; the same uid fallback and latency apply.
            Turnover.payReport.actPropDetail(
                Turnover.rpcService?.uid ?: 0,
                System.currentTimeMillis() - startTime,
                protocolError.code,
                "Fail",
                request.propId.toString(),
                0
            )
        }
    }

    /**
     * Serves getPropSimpleByAppId; unlike PropDetailCallback, it keeps no start time and makes no
     * pay report, only the generic return-code report from the wrapper.
     */
    class PropSimpleCallback(
        private val success: ISuccess<PropSimpleResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<PropSimpleResponse> {
        override fun get(): PropSimpleResponse {
            return PropSimpleResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<PropSimpleResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Mirrors PropDetailCallback for getPropsByAppId, but reports through actPropList and
     * identifies the request by its app id rather than a prop id.
     */
    class PropsByAppIdCallback(
        private val success: ISuccess<PropsByAppIdResponse>?,
        private val startTime: Long,
        private val request: PropsByAppIdRequest,
        private val fail: IFail?
    ) : IProtocolCallback<PropsByAppIdResponse> {
        override fun get(): PropsByAppIdResponse {
            return PropsByAppIdResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<PropsByAppIdResponse>) {
            success?.onSuccess(result)
            // This latency includes header merging and context-id lookup, because startTime is
            // taken in getPropsByAppId before sendRequest captures its own time.
            Turnover.payReport.actPropList(
                Turnover.rpcService?.uid ?: 0,
                System.currentTimeMillis() - startTime,
                result.code,
                "Success",
                request.appId.toString(),
                result.subCode
            )
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
            // The failure path reports the protocol error code with subCode 0, after the caller's
            // fail handler has run.
            Turnover.payReport.actPropList(
                Turnover.rpcService?.uid ?: 0,
                System.currentTimeMillis() - startTime,
                protocolError.code,
                "Fail",
                request.appId.toString(),
                0
            )
        }
    }

    /**
     * Serves getRecvPropsRec with plain forwarding.
     */
    class RecvPropsRecCallback(
        private val success: ISuccess<RecvPropsRecResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<RecvPropsRecResponse> {
        override fun get(): RecvPropsRecResponse {
            return RecvPropsRecResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<RecvPropsRecResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves getSendPropsRec with plain forwarding.
     */
    class SendPropsRecCallback(
        private val success: ISuccess<SendPropsRecResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<SendPropsRecResponse> {
        override fun get(): SendPropsRecResponse {
            return SendPropsRecResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<SendPropsRecResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves useItem with plain forwarding.
     */
    class UseItemCallback(
        private val success: ISuccess<UseItemResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<UseItemResponse> {
        override fun get(): UseItemResponse {
            return UseItemResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<UseItemResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves getUserAccount with plain forwarding.
     */
    class UserAccountCallback(
        private val success: ISuccess<UserAccountResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<UserAccountResponse> {
        override fun get(): UserAccountResponse {
            return UserAccountResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<UserAccountResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves getUserCouponStore, the third call that forwards the caller's trace id.
     */
    class UserCouponStoreCallback(
        private val success: ISuccess<UserCouponStoreResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<UserCouponStoreResponse> {
        override fun get(): UserCouponStoreResponse {
            return UserCouponStoreResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<UserCouponStoreResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }

    }

    /**
     * Serves getUserProps with plain forwarding.
     */
    class UserPropsCallback(
        private val success: ISuccess<UserPropsResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<UserPropsResponse> {
        override fun get(): UserPropsResponse {
            return UserPropsResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<UserPropsResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    /**
     * Serves consumeAndUseMultiple with plain forwarding.
     */
    class ConsumeAndUseMultipleCallback(
        private val success: ISuccess<ConsumeAndUseMultipleResponse>?,
        private val fail: IFail?
    ) : IProtocolCallback<ConsumeAndUseMultipleResponse> {
        override fun get(): ConsumeAndUseMultipleResponse {
            return ConsumeAndUseMultipleResponse()
        }

        override fun onProtocolSuccess(result: ProtocolResult<ConsumeAndUseMultipleResponse>) {
            success?.onSuccess(result)
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            fail?.onFail(protocolError, e)
        }
    }

    // Forwards to the wrapped callback, then reports the method's return code and latency.
    class ReportingCallback<T : MessageNano> constructor(
        private val callback: IProtocolCallback<T>,
        private val methodName: String?,
        private val startTime: Long
    ) : IProtocolCallback<T> {
        /**
         * T is erased at runtime, so the wrapper cannot construct a response itself and asks the
         * wrapped callback for one.
         */
        override fun get(): T {
            return callback.get()
        }

        override fun onProtocolSuccess(result: ProtocolResult<T>) {
            // The wrapped callback runs first, so the report waits on the caller's handler;
            // startTime was taken in sendRequest just before the send. The report path is the
            // reporter prefix joined to the method name, so prefix p and ChargeCurrency give
            // p/ChargeCurrency, and the return code is sent as text. A null reporter skips
            // reporting.
            callback.onProtocolSuccess(result)
            ReporterHolder.reporter?.reportReturnCode(50319, "${ReporterHolder.reportPrefix()}/${methodName}", System.currentTimeMillis() - startTime, result.code.toString())
        }

        override fun onProtocolFail(protocolError: ProtocolError, e: Exception?) {
            callback.onProtocolFail(protocolError, e)
            // The same report is made on failure, using the protocol error's code; the exception
            // itself is not part of the report.
            ReporterHolder.reporter?.reportReturnCode(50319, "${ReporterHolder.reportPrefix()}/${methodName}", System.currentTimeMillis() - startTime, protocolError.code.toString())
        }

    }

    /**
     * Must be called before any request; replacing the sender affects only calls made afterwards,
     * since each call reads the field at the moment it sends.
     */
    override fun initSender(sender: IProtocolSender) {

        this.sender = sender
    }

    /**
     * Passing null clears the common headers; the function is stored here and not called until the
     * next request.
     */
    override fun setHeader(header: (() -> Map<String, String?>)?) {

        this.header = header
    }

    /**
     * The provider is stored and invoked per request, so each call can get a distinct context id.
     */
    override fun setContextId(contextId: (() -> String)) {

        this.contextId = contextId
    }

    /**
     * Before sending, rewrites request.extra as JSON with the trace id, client version and SDK
     * version added, then sends with the caller's trace id.
     */
    override fun chargeCurrency(
        traceId: String?,
        clientVersion: String?,
        request: ChargeCurrencyRequest,
        success: ISuccess<ChargeCurrencyResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        // The existing extra is parsed and extended rather than replaced, so keys it already holds
        // survive. With org.json, a JSONException from malformed extra propagates and nothing is
        // sent, and put with a null value removes that key. For example, extra {"a":1}, traceId t1
        // and a null clientVersion yield {"a":1,"traceId":"t1","sdkVersion":"0.1.9"}, which also
        // drops any old clientVersion.
        request.extra = (request.extra?.let { JSONObject(it) } ?: JSONObject()).apply {
            put("traceId", traceId)
            put("clientVersion", clientVersion)
            put("sdkVersion", "0.1.9")
        }.toString()


        // The request object itself was changed above, so a caller that reuses it sees the added
        // keys on its next send.
        sendRequest(
            getContextId(),
            traceId,
            serviceName,
            "ChargeCurrency",
            request,
            mergeHeaders(header),
            ChargeCurrencyCallback(success, fail)
        )
    }

    /**
     * Like most calls here, this is sent without a trace id and with a callback that only
     * forwards.
     */
    override fun consumeAndUse(
        request: ConsumeAndUseRequest,
        success: ISuccess<ConsumeAndUseResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        // Headers are merged at call time, so the provider's current values go out with this
        // request.
        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "ConsumeAndUse",
            request,
            mergeHeaders(header),
            ConsumeAndUseCallback(success, fail)
        )
    }

    override fun consumeAndUseMultiple(
        request: ConsumeAndUseMultipleRequest,
        success: ISuccess<ConsumeAndUseMultipleResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "ConsumeAndUseMultiple",
            request,
            mergeHeaders(header),
            ConsumeAndUseMultipleCallback(success, fail)
        )
    }

    override fun exchangeCurrency(
        request: ExchangeCurrencyRequest,
        success: ISuccess<ExchangeCurrencyResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "ExchangeCurrency",
            request,
            mergeHeaders(header),
            ExchangeCurrencyCallback(success, fail)
        )
    }

    override fun getAnchorRecvPropIds(
        request: AnchorRecvPropIdsRequest,
        success: ISuccess<AnchorRecvPropIdsResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetAnchorRecvPropIds",
            request,
            mergeHeaders(header),
            AnchorRecvPropIdsCallback(success, fail)
        )
    }

    override fun getAnchorRecvProps(
        request: AnchorRecvPropsRequest,
        success: ISuccess<AnchorRecvPropsResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetAnchorRecvProps",
            request,
            mergeHeaders(header),
            AnchorRecvPropsCallback(success, fail)
        )
    }

    /**
     * Takes a trace id, unlike most of its neighbours, and passes it to the sender as is; a null
     * trace id goes out exactly as the no-trace path would send it.
     */
    override fun getChargeCurrencyConfig(
        traceId: String?,
        request: ChargeCurrencyConfigRequest,
        success: ISuccess<ChargeCurrencyConfigResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequest(
            getContextId(),
            traceId,
            serviceName,
            "GetChargeCurrencyConfig",
            request,
            mergeHeaders(header),
            ChargeCurrencyConfigCallback(success, fail)
        )
    }

    override fun getGiftBag(
        request: GiftBagRequest,
        success: ISuccess<GiftBagResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetGiftBag",
            request,
            mergeHeaders(header),
            GiftBagCallback(success, fail)
        )
    }

    /**
     * Targets the service named by PropService rather than serviceName. The start time is captured
     * before the send so that PropDetailCallback can report end-to-end latency.
     */
    override fun getPropDetailByAppId(
        request: PropDetailRequest,
        success: ISuccess<PropDetailResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        // Taken here rather than inside the callback, so the measured interval covers the whole
        // round trip from this call.
        val time = System.currentTimeMillis()
        sendRequestNoVersion(
            getContextId(),
            PropService.serviceName(),
            "GetPropDetailByAppId",
            request,
            mergeHeaders(header),
            PropDetailCallback(success, time, request, fail)
        )
    }

    /**
     * Also routed to PropService's service name, but its callback adds no pay report.
     */
    override fun getPropSimpleByAppId(
        request: PropSimpleRequest,
        success: ISuccess<PropSimpleResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            PropService.serviceName(),
            "GetPropSimpleByAppId",
            request,
            mergeHeaders(header),
            PropSimpleCallback(success, fail)
        )
    }

    /**
     * Unlike the two PropService calls, this one goes to serviceName; its start time feeds the
     * list report made by PropsByAppIdCallback.
     */
    override fun getPropsByAppId(
        request: PropsByAppIdRequest,
        success: ISuccess<PropsByAppIdResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        val time = System.currentTimeMillis()
        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetPropsByAppId",
            request,
            mergeHeaders(header),
            PropsByAppIdCallback(success, time, request, fail)
        )
    }

    override fun getRecvPropsRec(
        request: RecvPropsRecRequest,
        success: ISuccess<RecvPropsRecResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetRecvPropsRec",
            request,
            mergeHeaders(header),
            RecvPropsRecCallback(success, fail)
        )
    }

    override fun getSendPropsRec(
        request: SendPropsRecRequest,
        success: ISuccess<SendPropsRecResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetSendPropsRec",
            request,
            mergeHeaders(header),
            SendPropsRecCallback(success, fail)
        )
    }

    override fun getUserAccount(
        request: UserAccountRequest,
        success: ISuccess<UserAccountResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetUserAccount",
            request,
            mergeHeaders(header),
            UserAccountCallback(success, fail)
        )
    }

    /**
     * The third and last call that passes the caller's trace id through sendRequest.
     */
    override fun getUserCouponStore(
        traceId: String?,
        request: UserCouponStoreRequest,
        success: ISuccess<UserCouponStoreResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequest(
            getContextId(),
            traceId,
            serviceName,
            "GetUserCouponStore",
            request,
            mergeHeaders(header),
            UserCouponStoreCallback(success, fail)
        )

    }

    override fun getUserProps(
        request: UserPropsRequest,
        success: ISuccess<UserPropsResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "GetUserProps",
            request,
            mergeHeaders(header),
            UserPropsCallback(success, fail)
        )
    }

    override fun payPreCheck(
        request: PayPreCheckRequest,
        success: ISuccess<PayPreCheckResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "PayPreCheck",
            request,
            mergeHeaders(header),
            PayPreCheckCallback(success, fail)
        )
    }

    override fun toInfo(
        request: ToInfoRequest,
        success: ISuccess<ToInfoResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "ToInfo",
            request,
            mergeHeaders(header),
            ToInfoCallback(success, fail)
        )
    }

    override fun useItem(
        request: UseItemRequest,
        success: ISuccess<UseItemResponse>?,
        fail: IFail?,
        header: Map<String, String?>?
    ) {

        sendRequestNoVersion(
            getContextId(),
            serviceName,
            "UseItem",
            request,
            mergeHeaders(header),
            UseItemCallback(success, fail)
        )
    }

    // Common headers from the configured provider, overlaid with the per-call ones.
    private fun mergeHeaders(header: Map<String, String?>?): Map<String, String?> {

        // Per-call headers are put last, so on a key clash they replace the provider's value. The
        // merge writes into a copy of the map the provider returned, not into that map. If no
        // provider is set, a new empty map is used, so the result is never null
        // even when both sources are absent.
        return (this.header?.invoke()?.toMutableMap() ?: mutableMapOf()).apply {

            // A null per-call map leaves the provider's headers as they are. For example, provider
            // {a=1, b=2} and call {b=3} give {a=1, b=3}.
            header?.apply {

                putAll(this)
            }
        }
    }

    /**
     * Every request goes through here: it stamps the start time, wraps the typed callback in
     * ReportingCallback and hands everything to the sender. T ties the callback to its response
     * type, while the request is accepted as any MessageNano.
     */
    private fun <T : MessageNano> sendRequest(
        contextId: String,
        traceId: String?,
        serviceName: String,
        methodName: String,
        request: MessageNano,
        header: Map<String, String?>?,
        callback: IProtocolCallback<T>
    ) {

        val time = System.currentTimeMillis()
        // With the safe call, a missing sender drops the request silently: no callback of either
        // kind is invoked and no report is made.
        sender?.send(
            contextId,
            traceId,
            serviceName,
            methodName,
            request,
            header,
            ReportingCallback(callback, methodName, time)
        )
    }

    // Sends without a trace id.
    private fun <T : MessageNano> sendRequestNoVersion(
        contextId: String,
        serviceName: String,
        methodName: String,
        request: MessageNano,
        header: Map<String, String?>?,
        callback: IProtocolCallback<T>
    ) {

        // Passing null for the trace id is the only difference from calling sendRequest directly;
        // timing and reporting are the same.
        sendRequest(contextId, null, serviceName, methodName, request, header, callback)
    }

    private fun getContextId(): String {

        // Without a provider, falls back to the current epoch milliseconds as decimal text, so two
        // calls in the same millisecond get the same id.
        return contextId?.invoke() ?: System.currentTimeMillis().toString()
    }

}
