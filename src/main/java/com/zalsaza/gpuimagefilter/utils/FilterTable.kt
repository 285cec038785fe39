package com.zalsaza.gpuimagefilter.utils

import com.zalsaza.gpuimagefilter.filter.FilterCenter
import com.zalsaza.gpuimagefilter.param.FilterParam
import org.json.JSONArray
import org.json.JSONObject

open class FilterTableBase<K, V> {
    /** What a table action did: whether it applied, the filter or filters it touched and the table's token after it. */
    class ActionResult<K, V> {
        @JvmField var success = false
        @JvmField var value: V? = null
        @JvmField var token = 0L
        @JvmField var ids: ArrayList<K>? = null
        @JvmField var filters: ArrayList<V>? = null
    }
}

/** Told of a key's filter chain (ordered) after each change to it. */
interface IFilterInfoListener {
    fun onFilterInfo(key: Int, filters: List<FilterInfo>)
}

/** Asked which skills a filter needs before it can run. */
interface QueryRequireSkillListener {
    fun onRequireSkill(filter: FilterInfo, skills: List<String>)
}

class FilterRecords {
    class Record(@JvmField val key: Int, @JvmField val id: Int, @JvmField val type: Int)
}

class FilterTypeInfo(@JvmField val type: Int, @JvmField val count: Int)

class FilterDescription(@JvmField val key: Int, @JvmField val id: Int, @JvmField val type: Int, @JvmField val order: Int, @JvmField val paramIds: List<Int>)

/**
 * The filters of every key (chain), by id. Each change moves the table's token on by one, so a
 * token tells observers which state a notification belongs to.
 */
class FilterTable<K, V : FilterInfo> : FilterTableBase<K, V>() {
    private val chains = HashMap<Int, LinkedHashMap<K, V>>()
    private val listeners = HashMap<Int, IFilterInfoListener>()
    private var token = 0L

    private fun chain(key: Int) = chains.getOrPut(key) { LinkedHashMap() }

    private fun changed(key: Int, result: ActionResult<K, V>, value: V?): ActionResult<K, V> {
        result.success = true
        result.value = value
        result.token = ++token
        listeners[key]?.onFilterInfo(key, ordered(key).map { it.duplicate() })
        return result
    }

    private fun ordered(key: Int): ArrayList<V> = ArrayList(chains[key]?.values.orEmpty().sortedBy { it.order })

    @Synchronized
    fun recordAdd(id: K, type: Int, info: V, key: Int): Long {
        info.type = type
        chain(key)[id] = info
        return changed(key, ActionResult(), info).token
    }

    @Synchronized
    fun clear(key: Int): ActionResult<K, V> {
        val removed = chains.remove(key)
        val result = ActionResult<K, V>()
        if (removed.isNullOrEmpty()) return result.also { it.token = token }
        result.ids = ArrayList(removed.keys)
        return changed(key, result, null)
    }

    @Synchronized
    fun currentToken(): ActionResult<K, V> = ActionResult<K, V>().also { it.success = true; it.token = token }

    @Synchronized
    fun find(id: K, key: Int): ActionResult<K, V> = ActionResult<K, V>().also {
        it.value = chains[key]?.get(id)
        it.success = it.value != null
        it.token = token
    }

    /** Removes the filter only when it is of the given type. */
    @Synchronized
    fun removeEntry(id: K, type: Int, key: Int): ActionResult<K, V> {
        val info = chains[key]?.get(id)
        if (info == null || info.type != type) return ActionResult<K, V>().also { it.token = token }
        chains[key]?.remove(id)
        return changed(key, ActionResult(), info)
    }

    /** Sets the filter's parameter set param under paramId. */
    @Synchronized
    fun applyParam(filterId: K, paramId: Int, param: FilterParam, key: Int): ActionResult<K, V> {
        val info = chains[key]?.get(filterId) ?: return ActionResult<K, V>().also { it.token = token }
        param.id = paramId
        info.params[paramId] = param
        return changed(key, ActionResult(), info)
    }

    /** Adds param to the first filter of the type in the chain. */
    @Synchronized
    fun updateParam(type: Int, param: FilterParam, key: Int): ActionResult<K, V> = update(type, param, key, false)

    /** Like updateParam, but param replaces the filter's earlier parameter sets. */
    @Synchronized
    fun updateParamOnce(type: Int, param: FilterParam, key: Int): ActionResult<K, V> = update(type, param, key, true)

    private fun update(type: Int, param: FilterParam, key: Int, only: Boolean): ActionResult<K, V> {
        val info = ordered(key).firstOrNull { it.type == type } ?: return ActionResult<K, V>().also { it.token = token }
        if (only) info.params.clear()
        info.params[param.id] = param
        return changed(key, ActionResult(), info)
    }

    /** Replaces an existing parameter set; refresh only decides how observers are told. */
    @Synchronized
    fun modifyParam(filterId: K, paramId: Int, param: FilterParam, key: Int, refresh: Boolean): ActionResult<K, V> {
        val info = chains[key]?.get(filterId)
        if (info == null || !info.params.containsKey(paramId)) return ActionResult<K, V>().also { it.token = token }
        param.id = paramId
        info.params[paramId] = param
        return changed(key, ActionResult(), info)
    }

    @Synchronized
    fun release(key: Int) {
        chains.remove(key)
        listeners.remove(key)
    }

    @Synchronized
    fun setInfoListener(listener: IFilterInfoListener?, key: Int) {
        if (listener == null) listeners.remove(key) else listeners[key] = listener
    }

    @Synchronized
    fun getInfoListener(key: Int): IFilterInfoListener? = listeners[key]

    /** The key's filters in chain order. */
    @Synchronized
    fun query(key: Int): ActionResult<K, V> = ActionResult<K, V>().also {
        it.success = true
        it.filters = ordered(key)
        it.token = token
    }

    @Synchronized
    fun getInfoList(): List<FilterRecords.Record> =
        chains.flatMap { (key, chain) -> chain.values.map { FilterRecords.Record(key, it.id, it.type) } }

    @Synchronized
    fun getTypeInfos(): List<FilterTypeInfo> =
        chains.values.flatMap { it.values }.groupBy { it.type }.map { (type, list) -> FilterTypeInfo(type, list.size) }

    @Synchronized
    fun getDescriptions(): List<FilterDescription> =
        chains.flatMap { (key, chain) -> chain.values.map { FilterDescription(key, it.id, it.type, it.order, it.params.keys.toList()) } }
}

/**
 * Reads a filter list: a JSON array of {"type", "id", "order", "config", "params": [{"id", ...}]}.
 * Each parameter set becomes the parameter class FilterCenter registers for the type, holding
 * its JSON.
 */
class FilterListParser {
    @JvmField
    var filters: ArrayList<FilterInfo>? = null

    fun parse(json: String?) {
        val list = ArrayList<FilterInfo>()
        val array = try { JSONArray(json ?: "") } catch (e: Exception) { null }
        for (i in 0 until (array?.length() ?: 0)) {
            val obj = array!!.optJSONObject(i) ?: continue
            val type = obj.optInt("type")
            val info = FilterInfo(type, obj.optString("config", ""))
            info.id = obj.optInt("id")
            info.order = obj.optInt("order")
            val params = obj.optJSONArray("params")
            for (j in 0 until (params?.length() ?: 0)) {
                val p: JSONObject = params!!.optJSONObject(j) ?: continue
                val param = (FilterCenter.getInstance().getFilterType(type)?.secondaryClass?.newInstance() as? FilterParam) ?: FilterParam()
                param.id = p.optInt("id")
                param.config = p.toString()
                info.params[param.id] = param
            }
            list.add(info)
        }
        filters = list
    }
}
