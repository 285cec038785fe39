// Stand-in for the Alipay device-risk SDK (not available): its HTTP client, made by ufc0c_2.
package com.alipay.security.mobile.module.http;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public interface a {
    DataReportResult a(DataReportRequest request);

    boolean a(String aid);
}
