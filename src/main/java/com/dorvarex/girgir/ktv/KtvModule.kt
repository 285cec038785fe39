package com.dorvarex.girgir.ktv

import android.content.Context

/**
 * What the KTV module needs from its host room: the PCM player and request proxies, the own uid
 * and the room. Each is null until the host configures it.
 */
object KtvModule {

    class Provider<T>(val proxy: T?)

    class UidProvider(private val myUid: (() -> Long)?) {
        fun getMyUid(): (() -> Long)? = myUid
    }

    interface IRoomProxy {
        val isShowSoundConsole: Boolean?

        fun getRoomProxyContext(): Context?
    }

    interface IKtvRoom {
        fun getRoomProxy(): IRoomProxy?
    }

    private var mediaPlayer: Provider<IMediaPlayerProxy>? = null
    private var request: Provider<IRequestProxy>? = null
    private var uidProvider: UidProvider? = null
    private var ktvRoom: IKtvRoom? = null

    fun config(mediaPlayerProxy: IMediaPlayerProxy?, requestProxy: IRequestProxy?, myUid: (() -> Long)?, room: IKtvRoom?) {
        mediaPlayer = Provider(mediaPlayerProxy)
        request = Provider(requestProxy)
        uidProvider = UidProvider(myUid)
        ktvRoom = room
    }

    fun mediaPlayerProvider(): Provider<IMediaPlayerProxy>? = mediaPlayer

    fun requestProvider(): Provider<IRequestProxy>? = request

    fun getUidProvider(): UidProvider? = uidProvider

    fun getKtvRoom(): IKtvRoom? = ktvRoom
}
