/*
 * Defines the protobuf call that asks for a scene-specific code, sending SceneHwCodeRequestProto
 * and reading SdkCodeResponse, on top of NetworkRequest. The constructor stores sceneCode, and
 * buildRequest places it with scene, uid, a fixed type and a fixed SDK version into one message.
 * The write methods serialize that message to bytes or a stream and the parse methods decode the
 * reply either way. The getters pick endpoint and method name from isTest and return the tag.
 */
package com.platform.riskcontrol.sdk.core.anti.network;

import com.google.protobuf.UninitializedMessageException;
import com.platform.riskcontrol.sdk.core.anti.proto.full.SceneHwCodeRequestProto;
import com.platform.riskcontrol.sdk.core.anti.proto.full.SdkCodeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SceneHwCodeRequest extends NetworkRequest<SceneHwCodeRequestProto, SdkCodeResponse> {

    /**
     * Copied into every request built; a null value makes setSceneCode throw NullPointerException.
     */
    public String sceneCode;

    public static final String SCENE_HW_TAG = "\ufcbc";

    public SceneHwCodeRequest(String mEndpoint, String mMethodName, String sceneCode) {
        super(mEndpoint, mMethodName);
        this.sceneCode = sceneCode;
    }

    @Override
    public SdkCodeResponse onParseDataBytes(byte[] data) throws UninitializedMessageException, IOException {
        // The same SdkCodeResponse type is decoded by SdkCodeRequest, so one handler can read
        // replies from both calls.
        return SdkCodeResponse.newBuilder().mergeFrom(data).build();
    }

    @Override
    public SdkCodeResponse onParseDataStream(InputStream inputStream) throws UninitializedMessageException, IOException {
        return SdkCodeResponse.newBuilder().mergeFrom(inputStream).build();
    }

    @Override
    public SceneHwCodeRequestProto buildRequest(long uid, String scene) throws UninitializedMessageException {
        return SceneHwCodeRequestProto.newBuilder()
                .setScene(scene)
                .setUid(uid)
                .setType(0)
                .setSdkVer("1.7.10.0-cn")
                .setSceneCode(sceneCode)
                .build();
    }

    @Override
    public void onWriteDataStream(SceneHwCodeRequestProto payload, OutputStream out) throws IOException {
        payload.writeTo(out);
    }

    @Override
    public String getEndpoint(boolean isTest) {
        // Test and production endpoints differ, while getMethodName returns one name for both.
        return isTest ? "joyyrisk_gateway_service_hw_test" : "joyyrisk_gateway_service_hw";
    }

    @Override
    public String getMethodName(boolean isTest) {
        return isTest ? "AntiGetSdkCodeSceneReqHw" : "AntiGetSdkCodeSceneReqHw";
    }

    @Override
    public byte[] onWriteDataBytes(SceneHwCodeRequestProto payload) {
        return payload.toByteArray();
    }

    @Override
    public String getTag() {
        return SCENE_HW_TAG;
    }
}
