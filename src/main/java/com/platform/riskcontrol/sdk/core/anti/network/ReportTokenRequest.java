/*
 * Builds and decodes the token-upload call: all request data comes in through the constructor, and
 * buildRequest turns it into one ReportTokenProto with a fresh trace id, a JSON device description
 * and a token fetched from tokenProvider at that moment. The write methods serialize that proto to
 * bytes or a stream and the parse methods decode a ReportTokenResponseProto. The getters pick
 * endpoint and method name from isTest, and the tag matches the one AntiSchedule logs under.
 */
package com.platform.riskcontrol.sdk.core.anti.network;

import com.google.protobuf.ByteString;
import com.google.protobuf.UninitializedMessageException;
import com.platform.riskcontrol.sdk.core.anti.proto.yidun.YiDunReport;
import com.platform.riskcontrol.sdk.core.common.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Log2;

public class ReportTokenRequest extends NetworkRequest<YiDunReport.ReportTokenProto, YiDunReport.ReportTokenResponseProto> {

    public long userId;
    public long initTime;
    public String subAppId;
    public String deviceId;
    public String pcid;
    /**
     * Asked for a token on each buildRequest call, so every built request carries whatever token
     * it returns at that moment; a null provider throws NullPointerException there.
     */
    public IToken tokenProvider;
    public String scene;
    /**
     * Sent in the JSON and logged with the trace id.
     */
    public int index;
    public String extraData;


    public ReportTokenRequest(String mEndpoint, String subAppId, String deviceId, String pcid,
                              String mMethodName, long userId, long initTime, int index, IToken tokenProvider,
                              String scene, String extraData) {
        super(mEndpoint, mMethodName);
        this.userId = userId;
        this.initTime = initTime;
        this.subAppId = subAppId;
        this.deviceId = deviceId;
        this.pcid = pcid;
        this.tokenProvider = tokenProvider;
        this.scene = scene;
        this.index = index;
        this.extraData = extraData;
    }

    @Override
    public YiDunReport.ReportTokenResponseProto onParseDataBytes(byte[] data) throws UninitializedMessageException, IOException {
        return YiDunReport.ReportTokenResponseProto.newBuilder().mergeFrom(data).build();
    }

    @Override
    public YiDunReport.ReportTokenResponseProto onParseDataStream(InputStream inputStream) throws UninitializedMessageException, IOException {
        return YiDunReport.ReportTokenResponseProto.newBuilder().mergeFrom(inputStream).build();
    }

    @Override
    public YiDunReport.ReportTokenProto buildRequest(long uid, String scene) throws UninitializedMessageException, JSONException {

        // A new random UUID on each build, logged and sent as traceId so a log line can be matched
        // to one request.
        String traceId = UUID.randomUUID().toString();
        Log2.d(getTag(), "traceId:" + traceId + ", index:" + index);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("subappid", subAppId);
        jsonObject.put("pcid", pcid);
        jsonObject.put("hdid", hdId);
        jsonObject.put("deviceid", deviceId);
        jsonObject.put("inittime", initTime);
        jsonObject.put("index", index);
        jsonObject.put("sdkver", "2.0.11.13");

        String deviceInfo = jsonObject.toString();

        // The uid and scene arguments are ignored: uid comes from userId as decimal text (42 gives
        // "42") and scene from the field; a null extraData throws NullPointerException at
        // getBytes, which uses the platform default charset.
        return YiDunReport.ReportTokenProto.newBuilder()
                .setAppId(appId)
                .setUid(String.valueOf(userId))
                .setToken(ByteString.copyFromUtf8(tokenProvider.onUpdateToken()))
                .setScene(this.scene)
                .setExtraData(ByteString.copyFrom(extraData.getBytes()))
                .setTraceId(traceId)
                .setDeviceInfo(deviceInfo)
                .build();
    }

    @Override
    public void onWriteDataStream(YiDunReport.ReportTokenProto payload, OutputStream out) throws IOException {
        payload.writeTo(out);
    }

    @Override
    public String getEndpoint(boolean isTest) {
        // Test and production differ only in endpoint; the method name is the same for both.
        return isTest ? "svc_yidun_token_service_test" : "svc_yidun_token_service";
    }

    @Override
    public String getMethodName(boolean isTest) {
        return isTest ? "uploadYiDunToken" : "uploadYiDunToken";
    }

    @Override
    public byte[] onWriteDataBytes(YiDunReport.ReportTokenProto payload) {
        return payload.toByteArray();
    }

    @Override
    public String getTag() {
        // Same text as the AntiSchedule tag, so log lines from both classes show up under one
        // filter.
        return "Anti-YidunRisk";
    }
}
