/*
 * Adapts SdkRequest and SdkResponse to an http client obtained from ufc0c_2.滑, converting through
 * RequestConverter in both directions. One shared instance and one shared client serve every
 * caller.
 */
package app.http;

import android.content.Context;

import com.alipay.security.mobile.module.http.ufc0c_2;
import com.alipay.security.mobile.module.http.v2.a;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.json.JSONException;

import app.request.RequestConverter;
import app.request.SdkRequest;
import app.request.SdkResponse;

public class SecureHttpClient implements a {

    public static a instance;
    public static com.alipay.security.mobile.module.http.a httpClient;

    public static a getInstance(Context context, String appId) {
        if (context == null) {
            return null;
        }

        // Only the first call with a non-null context builds the client; later context and appId
        // values are ignored.
        if (instance == null) {
            httpClient = ufc0c_2.滑(context, appId);
            instance = new SecureHttpClient();
        }
        return instance;
    }

    @Override
    public SdkResponse a(SdkRequest request) throws InterruptedException {
        // The request is converted before the client call and the result after it; an
        // InterruptedException from the call propagates to the caller.
        DataReportRequest request1 = RequestConverter.toDataReportRequest(request);
        return RequestConverter.toSdkResponse(httpClient.a(request1));
    }

    @Override
    public boolean a(String aid) throws JSONException {
        return httpClient.a(aid);
    }
}
