package event

/** Posted when the privacy policy was agreed and the stats device id (hdid) changed with it. */
class PrivacyHdidChangeEvent(@JvmField val hdid: String = "")
