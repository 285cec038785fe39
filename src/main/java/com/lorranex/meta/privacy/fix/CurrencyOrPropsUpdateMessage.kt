package com.lorranex.meta.privacy.fix

import java.lang.reflect.Field

/** Reflection helpers. */
object CurrencyOrPropsUpdateMessage {
    /** The value of [field] (made accessible) in [target]. */
    @JvmStatic
    fun getFieldValue(field: Field, target: Any?): Any? {
        field.isAccessible = true
        return field.get(target)
    }
}
