package com.norvino.queue.scene

/** A scene of the app (a kind of screen); dialog queues show their dialogs by scene. */
interface IScene
