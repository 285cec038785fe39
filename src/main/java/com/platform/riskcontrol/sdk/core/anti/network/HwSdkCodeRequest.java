/*
 * Defines one protobuf call for the HwSdkCodeRequestProto and HwSdkCodeResponse pair on top of
 * NetworkRequest. buildRequest fills scene, uid and a fixed type, the two write methods serialize
 * that message to bytes or a stream, and the two parse methods decode the reply the same two ways.
 * The getters choose endpoint and method name from the isTest flag and return the tag constant.
 */
package com.platform.riskcontrol.sdk.core.anti.network;

import com.google.protobuf.UninitializedMessageException;
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.HwSdkCodeRequestProto;
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.HwSdkCodeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HwSdkCodeRequest extends NetworkRequest<HwSdkCodeRequestProto, HwSdkCodeResponse> {

    public static final String HW_TAG = "\ufbdb";

    @Override
    public HwSdkCodeResponse onParseDataBytes(byte[] data) throws UninitializedMessageException, IOException {
        // build() throws UninitializedMessageException when the reply lacks a required field, so a
        // partial message is never returned.
        return HwSdkCodeResponse.newBuilder().mergeFrom(data).build();
    }

    @Override
    public HwSdkCodeResponse onParseDataStream(InputStream inputStream) throws UninitializedMessageException, IOException {
        // mergeFrom reads the stream to its end, so the stream must carry exactly one response.
        return HwSdkCodeResponse.newBuilder().mergeFrom(inputStream).build();
    }

    @Override
    public HwSdkCodeRequestProto buildRequest(long uid, String scene) throws UninitializedMessageException {
        // type is always 0; a null scene makes the generated setter throw NullPointerException.
        return HwSdkCodeRequestProto.newBuilder()
                .setScene(scene)
                .setUid(uid)
                .setType(0)
                .build();
    }

    public HwSdkCodeRequest(String mEndpoint, String mMethodName) {
        super(mEndpoint, mMethodName);
    }

    @Override
    public void onWriteDataStream(HwSdkCodeRequestProto payload, OutputStream out) throws IOException {
        payload.writeTo(out);
    }

    @Override
    public String getEndpoint(boolean isTest) {
        // Only the endpoint depends on isTest; getMethodName returns the same name for both cases.
        return isTest ? "joyyrisk_gateway_pcid_hw_test" : "svc_anti_codegetverify_service_hw";
    }

    @Override
    public String getMethodName(boolean isTest) {
        return isTest ? "AntiGetSdkCodeReqHw" : "AntiGetSdkCodeReqHw";
    }

    @Override
    public byte[] onWriteDataBytes(HwSdkCodeRequestProto payload) {
        return payload.toByteArray();
    }

    @Override
    public String getTag() {
        return HW_TAG;
    }
}
