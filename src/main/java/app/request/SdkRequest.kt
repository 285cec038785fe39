package app.request

/** A device-risk data report as the SDK hands it to the app's HTTP adapter. */
class SdkRequest(
    val bizType: String,
    val apdid: String = "",
    val bizData: Map<String, String> = emptyMap(),
    val deviceData: Map<String, String> = emptyMap(),
    val os: String = "android"
)
