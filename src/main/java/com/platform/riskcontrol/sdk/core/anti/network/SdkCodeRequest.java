/*
 * Defines the protobuf call that asks for an SDK code, sending SdkCodeRequestProto and reading
 * SdkCodeResponse, on top of NetworkRequest. buildRequest fills scene, uid, a fixed type and a
 * fixed SDK version, and the write methods serialize that message to bytes or a stream. The parse
 * methods decode the reply either way, and the getters choose endpoint and method name from
 * isTest.
 */
package com.platform.riskcontrol.sdk.core.anti.network;

import com.google.protobuf.UninitializedMessageException;
import com.platform.riskcontrol.sdk.core.anti.proto.SdkCodeRequestProto;
import com.platform.riskcontrol.sdk.core.anti.proto.full.SdkCodeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SdkCodeRequest extends NetworkRequest<SdkCodeRequestProto, SdkCodeResponse> {

    public String sdkCode;

    public static final String SDK_TAG = "\ufc0c";

    public SdkCodeRequest(String mEndpoint, String mMethodName, String code) {
        super(mEndpoint, mMethodName);
        this.sdkCode = code;
    }

    @Override
    public SdkCodeResponse onParseDataBytes(byte[] data) throws UninitializedMessageException, IOException {
        // build() throws UninitializedMessageException when a required field is missing from the
        // reply.
        return SdkCodeResponse.newBuilder().mergeFrom(data).build();
    }

    @Override
    public SdkCodeResponse onParseDataStream(InputStream inputStream) throws UninitializedMessageException, IOException {
        return SdkCodeResponse.newBuilder().mergeFrom(inputStream).build();
    }

    @Override
    public SdkCodeRequestProto buildRequest(long uid, String scene) throws UninitializedMessageException {
        return SdkCodeRequestProto.newBuilder()
                .setScene(scene)
                .setUid(uid)
                .setType(0)
                .setSdkVer("1.7.10.0-cn")
                .build();
    }

    @Override
    public void onWriteDataStream(SdkCodeRequestProto payload, OutputStream out) throws IOException {
        payload.writeTo(out);
    }

    @Override
    public String getEndpoint(boolean isTest) {
        // The production endpoint is the one VerifyRequest also uses, so the two calls there are
        // told apart only by method name.
        return isTest ? "joyyrisk_gateway_service_gn_test" : "svc_anti_codegetverify";
    }

    @Override
    public String getMethodName(boolean isTest) {
        // The method name does not change with isTest.
        return isTest ? "AntiGetSdkCodeReq" : "AntiGetSdkCodeReq";
    }

    @Override
    public byte[] onWriteDataBytes(SdkCodeRequestProto payload) {
        return payload.toByteArray();
    }

    @Override
    public String getTag() {
        return SDK_TAG;
    }
}
