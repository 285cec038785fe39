// Stand-in for the Hummer IM SDK (not available): the native side's notification payloads: ints,
// longs, strings (length and UTF-8) and maps, written with push* and read back with pop*.
package com.syroren.im._internals.bridge.marshall

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

open class Marshallable {
    private var buffer: ByteBuffer = ByteBuffer.allocate(0)
    private val out = ByteArrayOutputStream()
    private val data = DataOutputStream(out)

    open fun unmarshall(payload: ByteArray) {
        buffer = ByteBuffer.wrap(payload)
    }

    fun marshall(): ByteArray = out.toByteArray()

    fun popInt(): Int = buffer.int

    fun popLong(): Long = buffer.long

    fun popString(): String = ByteArray(buffer.int).also { buffer.get(it) }.toString(Charsets.UTF_8)

    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <K, V> popMap(keyType: Class<K>, valueType: Class<V>): Map<K, V> =
        (0 until popInt()).associate { popString() as K to popString() as V }

    fun pushInt(value: Int) = apply { data.writeInt(value) }

    fun pushLong(value: Long) = apply { data.writeLong(value) }

    fun pushString(value: String?) = apply {
        val bytes = value.orEmpty().toByteArray(Charsets.UTF_8)
        data.writeInt(bytes.size)
        data.write(bytes)
    }
}
