package com.duowan.appupdatelib.utils

import com.duowan.appupdatelib.Log
import com.duowan.appupdatelib.bean.UpdateEntity
import org.json.JSONException
import org.json.JSONObject

object UpdateEntityParser {
    /**
     * The new version in a check answer ({"code":0,"result":{...}}); null when the answer has none
     * (no update), has a non-zero code or is not JSON.
     */
    @JvmStatic
    fun parse(json: String): UpdateEntity? = try {
        val answer = JSONObject(json)
        val result = answer.optJSONObject("result")
        if (answer.optInt("code", -1) != 0 || result == null) null else UpdateEntity().apply {
            ver = result.getString("ver")
            md5 = result.getString("md5")
            url = result.getString("url")
            content = result.optString("content")
            ruleId = result.optLong("ruleId")
            isForce = result.optBoolean("force")
            isSilentDownload = result.optBoolean("silent")
            sourceVer = result.optString("sourceVer")
            sourceVerMd5 = result.optString("sourceMd5")
            diffUrl = result.optString("patchUrl")
            diffPatchMd5 = result.optString("patchMd5")
        }
    } catch (e: JSONException) {
        Log.Default.e("UpdateEntityParser", "bad check answer", e)
        null
    }
}
