package privacy

import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the user has agreed to the privacy policy, as PrivacyDialog keeps it. */
object PrivacyState {
    val agreed = MutableStateFlow(false)
}
