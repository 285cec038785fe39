/*
 * Mirrors an external Lifecycle onto an internal LifecycleRegistry and turns the resulting events
 * into overridable hooks. External events reach eventObserver, dispatchEvent moves the registry to
 * the matching state, and the registry then calls onStateChanged, which runs the hook. Links to
 * the external side are weak references. Either detach or an external ON_DESTROY ends in clear,
 * which unregisters both observers and drops the registry.
 */
package com.dorvarex.girgir.ktv.base

import androidx.annotation.CallSuper
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import logging.Logger
import java.lang.ref.WeakReference

open class LifecycleComponent : LifecycleOwner, LifecycleEventObserver, ILifecycleComponent {

    companion object {

        /**
         * Sets a target state instead of forwarding the event; the registry then emits the
         * in-between events, for example ON_PAUSE lowers RESUMED to STARTED and the registry emits
         * ON_PAUSE. Nothing happens while registry is null.
         */
        fun dispatchEvent(component: LifecycleComponent, source: LifecycleOwner, event: Lifecycle.Event) {
            when(event) {
                Lifecycle.Event.ON_CREATE -> {
                    component.registry?.currentState = Lifecycle.State.CREATED
                    component.ownerRef?.clear()
                    // Saved weakly for onDestroy; without it handleDestroy skips teardown.
                    component.ownerRef = WeakReference(source)
                }
                Lifecycle.Event.ON_STOP -> {
                    component.registry?.currentState = Lifecycle.State.CREATED
                }
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_PAUSE -> {
                    component.registry?.currentState = Lifecycle.State.STARTED
                }
                Lifecycle.Event.ON_RESUME -> {
                    component.registry?.currentState = Lifecycle.State.RESUMED
                }
                Lifecycle.Event.ON_DESTROY -> {
                    component.registry?.currentState = Lifecycle.State.DESTROYED
                }
                Lifecycle.Event.ON_ANY -> component.onStateChanged(source, event)
            }
        }

        class EmptyLifecycle : Lifecycle() {
            override fun addObserver(observer: LifecycleObserver) {
                Logger.info("LifecycleComponent", "addObserver on EMPTY Observer.")
                if (observer is GenericLifecycleObserver) {
                    // Only GenericLifecycleObserver instances get a callback, with the last
                    // declared event, ON_ANY.
                    observer.onStateChanged(LifecycleOwner { this@EmptyLifecycle }, Event.values().last())
                }
            }

            override fun removeObserver(observer: LifecycleObserver) {

            }

            override fun getCurrentState(): State {
                return State.DESTROYED
            }
        }
    }



    private var ownerRef: WeakReference<LifecycleOwner>? = null
    private var lifecycleRef: WeakReference<Lifecycle>? = null
    /**
     * Non-null from attach until clear; its state decides whether attach and detach proceed.
     */
    private var registry: LifecycleRegistry? = null

    /**
     * Kept separate from this object: it updates state from the external lifecycle, while this
     * object observes the internal registry and runs the hooks.
     */
    private val eventObserver = LifecycleEventObserver { owner, event ->
        dispatchEvent(this, owner, event)
    }

    override fun attach(owner: Lifecycle) {
        // DESTROYED ranks below CREATED, so a component destroyed without clear can be attached
        // again.
        if (registry?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true) {
            Logger.info(tag, "lifecycle component has already attached, ignored.")
            return
        }
        Logger.info(tag, "${javaClass} has attached.")
        lifecycleRef?.get()?.removeObserver(eventObserver)
        clearReferences()
        lifecycleRef = WeakReference(owner)
        registry = LifecycleRegistry(this)
        // Hooks are registered before eventObserver, so any events that an external
        // LifecycleRegistry replays on addObserver already reach them.
        lifecycle.addObserver(this)
        lifecycleRef?.get()?.addObserver(eventObserver)
    }

    override fun detach() {
        if (registry?.currentState?.isAtLeast(Lifecycle.State.CREATED) != true) {
            Logger.info(tag, "attempt detach, but component has not been attached, ignore.")
            return
        }
        Logger.info(tag, "${javaClass} has been detached.")
        // The registry emits ON_DESTROY synchronously, so teardown usually runs here and the call
        // below then finds ownerRef cleared.
        registry?.currentState = Lifecycle.State.DESTROYED
        handleDestroy()
    }

    /**
     * The registry's owner is this component, so the hooks receive the component as source, not
     * the external owner.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE ->
                onCreate(source)
            Lifecycle.Event.ON_STOP ->
                onStop(source)
            Lifecycle.Event.ON_START ->
                onStart(source)
            Lifecycle.Event.ON_PAUSE ->
                onPause(source)
            Lifecycle.Event.ON_RESUME ->
                onResume(source)
            Lifecycle.Event.ON_DESTROY ->
                handleDestroy()
            else -> {}
        }
    }

    fun handleDestroy() {
        // If the owner was never set or has been collected, neither onDestroy nor clear runs and
        // the registry stays in place.
        ownerRef?.get()?.let {
            onDestroy(it)
            clear()
        }
    }

    fun clear() {
        Logger.info(tag, "Lifecycle Component cleared.")
        // Must come before registry is set to null, or lifecycle would return an EmptyLifecycle
        // that ignores the removal.
        lifecycle.removeObserver(this)
        lifecycleRef?.get()?.removeObserver(eventObserver)
        registry = null
        lifecycleRef?.clear()
        lifecycleRef = null
        ownerRef?.clear()
        ownerRef = null
    }

    fun clearReferences() {
        lifecycleRef?.clear()
        lifecycleRef = null
        ownerRef?.clear()
        ownerRef = null
    }

    open val tag: String
        get() = "LifecycleComponent"

    override fun getLifecycle(): Lifecycle {
        return registry ?: EmptyLifecycle()
    }

    @CallSuper
    open fun onCreate(lifecycleOwner: LifecycleOwner) {
        Logger.info(tag, "onCreate")
    }

    @CallSuper
    open fun onDestroy(lifecycleOwner: LifecycleOwner) {
        Logger.info(tag, "onDestroy")
    }

    @CallSuper
    open fun onPause(lifecycleOwner: LifecycleOwner) {
        Logger.info(tag, "onPause")
    }

    @CallSuper
    open fun onResume(lifecycleOwner: LifecycleOwner) {
        Logger.info(tag, "onResume")
    }

    @CallSuper
    open fun onStart(lifecycleOwner: LifecycleOwner) {
        Logger.info(tag, "onStart")
    }

    @CallSuper
    open fun onStop(lifecycleOwner: LifecycleOwner) {
        Logger.info(tag, "onStop")
    }

}
