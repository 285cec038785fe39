/*
 * Callback that only closes the given pop-up when it is showing.
 */
package com.dorvarex.girgir.home.quick.dialog

class VMPopWindowAddChildDismiss(private val window: VMPopWindow) : () -> Unit {
    override fun invoke() {
        window.dismissPopup()
    }
}
