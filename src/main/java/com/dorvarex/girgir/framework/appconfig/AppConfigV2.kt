package com.dorvarex.girgir.framework.appconfig

import appconfig.AppConfigLoader
import log.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * The app-config store: one value per [AppConfigKey] (a switch, a number, a text or a JSON
 * object), put in by appconfig.AppConfigLoader; the first read loads it if nothing has yet. A key
 * with no value reads as off, 0, "" or null.
 */
class AppConfigV2 private constructor() {

    companion object {
        private const val TAG = "AppConfigV2"

        @Volatile
        private var values: JSONObject? = null

        /** The same store, for callers that read it through an instance. */
        val instance: Companion get() = this
        val settings: Companion get() = this

        /** Replaces the store's values with [config]. */
        fun load(config: JSONObject) {
            values = config
        }

        private fun value(key: AppConfigKey): Any? {
            if (values == null) AppConfigLoader.init()
            return values?.opt(key.name)?.takeIf { it != JSONObject.NULL }
        }

        /** A switch: true, "true" and 1 are on. */
        fun isOn(key: AppConfigKey): Boolean = when (val v = value(key)) {
            is Boolean -> v
            is Number -> v.toInt() == 1
            is String -> v == "true" || v == "1"
            else -> false
        }

        fun getBoolean(key: AppConfigKey): Boolean = isOn(key)

        fun get(key: AppConfigKey): Boolean = isOn(key)

        fun getIntValue(key: AppConfigKey): Int? = when (val v = value(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }

        fun getInt(key: AppConfigKey): Int = getIntValue(key) ?: 0

        /** The value as text (a JSON value as its JSON text), or null when there is none. */
        fun getStringValue(key: AppConfigKey): String? = value(key)?.toString()

        fun getString(key: AppConfigKey): String = getStringValue(key) ?: ""

        fun getJsonObject(key: AppConfigKey): JSONObject? = value(key) as? JSONObject

        fun getJsonConfig(key: AppConfigKey): JSONObject? = getJsonObject(key)

        /**
         * The JSON object under [key] read into a new [clazz] (which needs a constructor without
         * arguments): each field takes the JSON entry of its name. Null when there is no object or
         * it does not fit.
         */
        fun <T> get(key: AppConfigKey, clazz: Class<T>): T? {
            val json = getJsonObject(key) ?: return null
            return try {
                fromJson(json, clazz)
            } catch (e: Exception) {
                Logger.error(TAG, "config $key does not fit ${clazz.name}", e)
                null
            }
        }

        fun <T> getValue(key: AppConfigKey, clazz: Class<T>): T? = get(key, clazz)

        fun <T> getConfig(key: AppConfigKey, clazz: Class<T>): T? = get(key, clazz)

        fun <T> getObject(key: AppConfigKey, clazz: Class<T>): T? = get(key, clazz)

        private fun <T> fromJson(json: JSONObject, clazz: Class<T>): T {
            // A class without one (a Kotlin data class such as the face monitor's config) is built as Gson builds it.
            val constructor = clazz.declaredConstructors.firstOrNull { it.parameterCount == 0 }
                ?: return com.google.gson.Gson().fromJson(json.toString(), clazz)
            constructor.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val obj = constructor.newInstance() as T
            var type: Class<*>? = clazz
            while (type != null && type != Any::class.java) {
                for (field in type.declaredFields) {
                    if (Modifier.isStatic(field.modifiers) || !json.has(field.name)) continue
                    field.isAccessible = true
                    field.set(obj, convert(json.get(field.name), field.type, field.genericType))
                }
                type = type.superclass
            }
            return obj
        }

        private fun convert(v: Any, type: Class<*>, genericType: Type): Any? = when {
            v == JSONObject.NULL -> null
            type == String::class.java -> v.toString()
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> v == true || v == "true"
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (v as? Number)?.toInt() ?: v.toString().toInt()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (v as? Number)?.toLong() ?: v.toString().toLong()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (v as? Number)?.toDouble() ?: v.toString().toDouble()
            type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (v as? Number)?.toFloat() ?: v.toString().toFloat()
            v is JSONArray && List::class.java.isAssignableFrom(type) -> {
                val arg = (genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
                val item = (arg as? WildcardType)?.upperBounds?.firstOrNull() ?: arg
                val itemClass = (item as? Class<*>) ?: ((item as? ParameterizedType)?.rawType as? Class<*>) ?: Any::class.java
                MutableList(v.length()) { convert(v.get(it), itemClass, item ?: itemClass) }
            }
            v is JSONObject && type != JSONObject::class.java && type != Any::class.java -> fromJson(v, type)
            else -> v
        }
    }
}
