package com.dorvarex.girgir.framework.util

import org.json.JSONArray
import org.json.JSONObject

object JsonUtil {
    /** A [type] with the fields of the JSON object [json] that it declares; null when [json] is not one. */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = try {
        val obj = JSONObject(json ?: return null)
        type.getDeclaredConstructor().newInstance().also { target ->
            type.declaredFields.filter { obj.has(it.name) }.forEach { field ->
                field.isAccessible = true
                field.set(target, when (field.type) {
                    Int::class.java, Int::class.javaObjectType -> obj.getInt(field.name)
                    Double::class.java, Double::class.javaObjectType -> obj.getDouble(field.name)
                    Float::class.java, Float::class.javaObjectType -> obj.getDouble(field.name).toFloat()
                    Long::class.java -> obj.getLong(field.name)
                    Boolean::class.java -> obj.getBoolean(field.name)
                    else -> obj.getString(field.name)
                })
            }
        }
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun <T> parse(json: String?, type: Class<T>): T? = fromJson(json, type)

    /** The items of the JSON array [json] (strings, numbers or objects of [type]); null when it is not one. */
    @JvmStatic
    fun <T> parseList(json: String?, type: Class<T>): List<T>? = try {
        val array = JSONArray(json ?: return null)
        (0 until array.length()).mapNotNull { i ->
            val item = array.get(i)
            @Suppress("UNCHECKED_CAST")
            if (item is JSONObject) fromJson(item.toString(), type) else when (type) {
                String::class.java -> item.toString()
                Int::class.java, Integer::class.java -> (item as Number).toInt()
                else -> item
            } as T
        }
    } catch (e: Exception) {
        null
    }

    /** [value] as JSON: its declared fields as an object's (a JSON text kept as it is). */
    @JvmStatic
    fun toJson(value: Any?): String = JSONObject().also { obj ->
        value?.javaClass?.declaredFields?.forEach { field ->
            field.isAccessible = true
            val v = field.get(value)
            obj.put(field.name, (v as? String)?.let { runCatching { org.json.JSONTokener(it).nextValue() }.getOrNull()?.takeIf { j -> j is JSONObject || j is JSONArray } } ?: JSONObject.wrap(v))
        }
    }.toString()
}
