@file:JvmName("ListCopyKt")
package kotlin.collections

/** A copy of the list, safe to read while the original changes. */
fun <T> Iterable<T>.ﰌ(): List<T> = toList()
