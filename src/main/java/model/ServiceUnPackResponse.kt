package model

import tv.athena.service.api.IUnPack

/** The answer of a byte-array request, unpacked into [ts3Data]. */
class ServiceUnPackResponse(
    val context: String,
    val uid: Long,
    val traceId: String,
    val token: String,
    val serviceName: String,
    val functionName: String,
    val ts3Data: IUnPack,
    val headers: Map<String, String>
)
