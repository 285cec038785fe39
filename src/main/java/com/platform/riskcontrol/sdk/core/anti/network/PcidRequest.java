/*
 * Defines the protobuf call that sends opaque payload bytes with a JSON device description and
 * reads back a PcidGetResponse, on top of NetworkRequest. buildRequest assembles the JSON, places
 * it with uid, scene and payload into one PcidGetRequest, and the write methods serialize it to
 * bytes or a stream. The parse methods decode the reply either way, and the getters pick endpoint
 * and method name from isTest.
 */
package com.platform.riskcontrol.sdk.core.anti.network;

import android.os.Build;

import com.google.protobuf.ByteString;
import com.google.protobuf.UninitializedMessageException;
import com.platform.riskcontrol.sdk.core.anti.proto.pcid.AntiGetPcid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PcidRequest extends NetworkRequest<AntiGetPcid.PcidGetRequest, AntiGetPcid.PcidGetResponse>{

    /**
     * Opaque bytes copied into the request payload field; null is allowed and handled in
     * buildRequest.
     */
    public byte[] payload;

    public static final String PCID_TAG = "\uf973";

    public PcidRequest(String mEndpoint, String mMethodName, byte[] payload) {
        super(mEndpoint, mMethodName);
        this.payload = payload;
    }

    @Override
    public AntiGetPcid.PcidGetResponse onParseDataBytes(byte[] data) throws UninitializedMessageException, IOException {
        return AntiGetPcid.PcidGetResponse.newBuilder().mergeFrom(data).build();
    }

    @Override
    public AntiGetPcid.PcidGetResponse onParseDataStream(InputStream inputStream) throws UninitializedMessageException, IOException {
        return AntiGetPcid.PcidGetResponse.newBuilder().mergeFrom(inputStream).build();
    }

    @Override
    public AntiGetPcid.PcidGetRequest buildRequest(long uid, String scene) throws UninitializedMessageException, JSONException {

        JSONObject jsonObject = new JSONObject();
        // The SDK version string is fixed here, not read from any setting.
        jsonObject.put("sdkver", "1.7.10.0-cn");
        jsonObject.put("fin", Build.FINGERPRINT);
        // The JSON scene is always "1" whatever scene is passed; only the proto scene field takes
        // the argument.
        jsonObject.put("scene", "1");

        // Build.FINGERPRINT is the system build fingerprint; the whole JSON is serialized once
        // into the deviceInfo text field.
        String deviceInfo = jsonObject.toString();

        // A null payload becomes an empty ByteString, because ByteString.copyFrom(null) would
        // throw NullPointerException; type is always 0.
        return AntiGetPcid.PcidGetRequest.newBuilder()
                .setScene(scene)
                .setUid(uid)
                .setPayload(ByteString.copyFrom(payload == null ? "".getBytes() : payload))
                .setType(0)
                .setDeviceInfo(deviceInfo)
                .build();

    }

    @Override
    public void onWriteDataStream(AntiGetPcid.PcidGetRequest payload, OutputStream out) throws IOException {
        payload.writeTo(out);
    }

    @Override
    public String getEndpoint(boolean isTest) {
        // Test and production use different endpoints while getMethodName returns the same name
        // for both.
        return isTest ? "joyyrisk_gateway_pcid_gn_test" : "svc_anti_pcid_service_intl";
    }

    @Override
    public String getMethodName(boolean isTest) {
        return isTest ? "AntiGetPcidReqIntl" : "AntiGetPcidReqIntl";
    }

    @Override
    public byte[] onWriteDataBytes(AntiGetPcid.PcidGetRequest payload) {
        return payload.toByteArray();
    }

    @Override
    public String getTag() {
        return PCID_TAG;
    }
}
