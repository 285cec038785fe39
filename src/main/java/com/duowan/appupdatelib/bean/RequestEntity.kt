package com.duowan.appupdatelib.bean

/** The version check's request; [manual] is 0 for an automatic check and 1 for a manual one. */
class RequestEntity {
    var appid = ""
    var sourceVersion = ""
    var hdid = ""
    var yyno = ""
    var channel = ""
    var ispType = ""
    var netType = ""
    var osVersion = ""
    var appKey = ""
    var manual = 0
    var uid = ""
    var country = ""
    var flavor = ""
    var model = ""
    var from = ""
    var paramsMap: Map<String, String>? = null

    /** The request's form fields: the extra params, then the fields above. */
    fun toParams(): Map<String, String> = paramsMap.orEmpty() + mapOf(
        "appid" to appid, "sourceVersion" to sourceVersion, "hdid" to hdid, "yyno" to yyno,
        "channel" to channel, "ispType" to ispType, "netType" to netType, "osVersion" to osVersion,
        "appKey" to appKey, "manual" to manual.toString(), "uid" to uid, "country" to country,
        "flavor" to flavor, "model" to model, "from" to from,
    )
}
