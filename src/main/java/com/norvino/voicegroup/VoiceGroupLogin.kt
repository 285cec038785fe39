package com.norvino.voicegroup

import event.LoginSuccessEvent
import event.LogoutEvent
import tv.athena.annotation.MessageBinding

/** Opens the group IM for each login and closes it on logout. */
object VoiceGroupLogin {
    @MessageBinding
    fun onLoginSuccessEvent(event: LoginSuccessEvent) = VoiceGroupManager.onAppLogin(event.uid, "", event.ticket)

    @MessageBinding
    fun onLogoutEvent(event: LogoutEvent) = VoiceGroupManager.logout()
}
