/*
 * Resolves the owner from the supplied function on each call and returns that owner's
 * ViewModelStore.
 */
package com.duowan.voice.videochat.link

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import kotlin.jvm.functions.Function0

class ViewModelStoreLambda(private val owner: Function0<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return owner().viewModelStore
    }
}
