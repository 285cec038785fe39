package com.dorvarex.girgir.home.page.match

/**
 * Single shared instance with no state, reused by every observer.
 */
object ObserverErrorAction : (Throwable) -> Unit {

    override external fun invoke(throwable: Throwable)
}
