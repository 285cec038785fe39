/*
 * Defines the protobuf call that sends an SDK result for checking, sending VerifySdkRequest and
 * reading VerifySdkResponse, on top of NetworkRequest. The constructor stores two byte payloads
 * and a scene id, and buildRequest places them with scene, uid and a fixed type into one message.
 * The write methods serialize that message to bytes or a stream and the parse methods decode the
 * reply either way. The getters pick endpoint and method name from isTest and return the tag.
 */
package com.platform.riskcontrol.sdk.core.anti.network;

import com.google.protobuf.ByteString;
import com.google.protobuf.UninitializedMessageException;
import com.platform.riskcontrol.sdk.core.anti.proto.full.VerifySdkRequest;
import com.platform.riskcontrol.sdk.core.anti.proto.full.VerifySdkResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VerifyRequest extends NetworkRequest<VerifySdkRequest, VerifySdkResponse>{

    /**
     * Both byte fields may be null; buildRequest sends null as an empty field.
     */
    public byte[] payload;
    public byte[] extraPayload;
    /**
     * Passed through unchanged to the sceneId field, separate from the scene string given to
     * buildRequest.
     */
    public int sceneId;

    public static final String VERIFY_TAG = "\ufa2c";

    public VerifyRequest(String mEndpoint, String mMethodName, byte[] payload,
                         byte[] extraPayload, int sceneId) {
        super(mEndpoint, mMethodName);
        this.payload = payload;
        this.extraPayload = extraPayload;
        this.sceneId = sceneId;
    }

    @Override
    public VerifySdkResponse onParseDataBytes(byte[] data) throws UninitializedMessageException, IOException {
        return VerifySdkResponse.newBuilder().mergeFrom(data).build();
    }

    @Override
    public VerifySdkResponse onParseDataStream(InputStream inputStream) throws UninitializedMessageException, IOException {
        return VerifySdkResponse.newBuilder().mergeFrom(inputStream).build();
    }

    @Override
    public VerifySdkRequest buildRequest(long uid, String scene) throws UninitializedMessageException {
        // Null payloads become empty ByteStrings, because ByteString.copyFrom(null) would throw
        // NullPointerException; type is always 0.
        return VerifySdkRequest.newBuilder()
                .setScene(scene)
                .setUid(uid)
                .setPayload(ByteString.copyFrom(payload == null ? "".getBytes() : payload))
                .setType(0)
                .setSceneId(sceneId)
                .setExtraPayload(ByteString.copyFrom(extraPayload == null ? "".getBytes() : extraPayload))
                .build();
    }

    @Override
    public void onWriteDataStream(VerifySdkRequest payload, OutputStream out) throws IOException {
        payload.writeTo(out);
    }

    @Override
    public String getEndpoint(boolean isTest) {
        // Both endpoints match those of SdkCodeRequest, so only the method name separates the
        // verify call from the code request.
        return isTest ? "joyyrisk_gateway_service_gn_test" : "svc_anti_codegetverify";
    }

    @Override
    public String getMethodName(boolean isTest) {
        // The method name does not change with isTest.
        return isTest ? "AntiVerifySdkResultReq" : "AntiVerifySdkResultReq";
    }

    @Override
    public byte[] onWriteDataBytes(VerifySdkRequest payload) {
        return payload.toByteArray();
    }

    @Override
    public String getTag() {
        return VERIFY_TAG;
    }
}
