/*
 * A thin static bridge to HiidoSDK statistics. reportContent copies a string map into
 * StatisContent and reports it under an event name, and reportReturnCode2 forwards its arguments
 * unchanged.
 */
package app.stats;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.StatisContent;

import java.util.Map;

public class HiidoReporter {

    public static void reportContent(String event, Map<String, String> content) {
        StatisContent statisContent = new StatisContent();
        // A null map sends the event with empty content.
        if (content != null) {
            for (Map.Entry<String, String> entry : content.entrySet()) {
                statisContent.put(entry.getKey(), entry.getValue());
            }
        }
        HiidoSDK.instance().reportStatisticContentTemporary(event, statisContent);
    }

    public static void reportReturnCode2(int returnCode, String module, long costTimeMillis, String extra) {
        HiidoSDK.instance().reportReturnCode(returnCode, module, costTimeMillis, extra);
    }
}
