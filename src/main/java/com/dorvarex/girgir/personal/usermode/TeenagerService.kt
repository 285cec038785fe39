package com.dorvarex.girgir.personal.usermode

import com.dorvarex.girgir.teenager.api.ITeenagerService

/** Teenager mode as the user's mode manager keeps it. */
class TeenagerService : ITeenagerService {
    override val isTeenagerMode: Boolean get() = UserModeManager.getInstance().isTeenagerModeOn
}
