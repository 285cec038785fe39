package tv.athena.service.api

/** Reads an answer's bytes into itself; false when they don't parse. */
interface IUnPack {
    fun unPack(data: ByteArray): Boolean
}
