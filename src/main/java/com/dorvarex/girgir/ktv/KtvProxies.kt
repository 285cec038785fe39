package com.dorvarex.girgir.ktv

/** A song's PCM stream: its format and length. */
class PcmData(val sampleRate: Int, val channels: Int, val durationMs: Long)

/** Plays PCM frames pulled from pcmStreamOffer, reporting the position in ms. */
interface IMediaPlayerProxy {
    fun play(pcmData: PcmData, pcmStreamOffer: (frameCount: Int) -> ByteArray, playProcess: (progress: Long) -> Unit)

    fun stop()
}

interface RequestResponseCallBack {
    fun responseCallBack(resp: Any?)
}

/** Sends req as funcName of serverName and answers with a respClazz instance (or null). */
interface IRequestProxy {
    fun <REQ, RESP> request(req: REQ, funcName: String, serverName: String, respClazz: Class<RESP>, callback: RequestResponseCallBack)
}
