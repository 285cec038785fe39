// Stand-in for the Alipay device-risk SDK (not available): the HTTP adapter the SDK calls, which
// the app implements (app.http.SecureHttpClient) to send its data reports.
package com.alipay.security.mobile.module.http.v2;

import org.json.JSONException;

import app.request.SdkRequest;
import app.request.SdkResponse;

public interface a {
    /** Sends one data report and returns the server's answer. */
    SdkResponse a(SdkRequest request) throws InterruptedException;

    /** Whether the server still knows the device id [aid]. */
    boolean a(String aid) throws JSONException;
}
