/*
 * Caches one AjTypeImpl per Class with weak keys and weakly held values, so the cache keeps
 * neither alive. getAjType rebuilds and re-stores the wrapper when the entry is missing or its
 * referent was collected.
 */
package app.aspect;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.aspectj.internal.lang.reflect.AjTypeImpl;
import org.aspectj.lang.reflect.AjType;

/**
 * AjTypeCache 缓存 AjType 信息
 */
public class AjTypeCache {

    /**
     * Each get and put is atomic, but two threads may build separate wrappers for one class, and
     * the later put wins.
     */
    public static Map<Class, WeakReference<AjType>> cache = Collections
            .synchronizedMap(new WeakHashMap<Class, WeakReference<AjType>>());

    public static <T> AjType<T> getAjType(Class<T> clazz) {
        WeakReference<AjType> ref = cache.get(clazz);
        if (ref != null) {
            AjType result = ref.get();
            if (result != null) {
                return result;
            }
            // implies that entry in cache is stale
            AjType<T> ajType = new AjTypeImpl<>(clazz);
            cache.put(clazz, new WeakReference<AjType>(ajType));
            return ajType;
        } else {
            // no entry in cache yet for this type
            AjType<T> ajType = new AjTypeImpl<>(clazz);
            cache.put(clazz, new WeakReference<AjType>(ajType));
            return ajType;
        }
    }
}
