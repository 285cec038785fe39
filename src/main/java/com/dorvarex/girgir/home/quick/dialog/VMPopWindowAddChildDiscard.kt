/*
 * Callback that asks the quick-match repository, if registered, to discard the match, then closes
 * the pop-up.
 */
package com.dorvarex.girgir.home.quick.dialog

import com.dorvarex.girgir.home.quick.repo.IVQuickMatchFemaleRepo
import service.ServiceLocator

class VMPopWindowAddChildDiscard(private val window: VMPopWindow) : () -> Unit {
    override fun invoke() {
        ServiceLocator.getService(IVQuickMatchFemaleRepo::class.java)?.discardMatch()
        window.dismissPopup()
    }
}
