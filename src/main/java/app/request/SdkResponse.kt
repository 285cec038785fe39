package app.request

/** The device-risk server's answer to a data report: the device's apdid and its new token. */
class SdkResponse(val success: Boolean, val resultCode: String, val apdid: String, val token: String)
