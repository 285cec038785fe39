/*
 * Persists recent search keywords in shared preferences and keeps them in memory in recency order.
 * The store is a lazy process-wide singleton. Its constructor reloads the saved set, sorted by a
 * separate newline-joined order string. addHistory moves the keyword to the end of the map, then
 * rewrites both.
 */
package com.dorvarex.girgir.home.page.search

import android.content.Context
import android.content.SharedPreferences
import com.yy.mobile.config.BasicConfig
import config.ConfigObject
import java.util.LinkedHashMap

class SearchHistoryStore(preferences: SharedPreferences) : ConfigObject(preferences) {
    /**
     * Access-ordered, so any get moves that key to the end; the end holds the newest keyword.
     */
    val historyMap = LinkedHashMap<String, SearchKeyword>(0, 0.75f, true)

    companion object {

        private const val TAG = "searchHistory"

        /** The keywords oldest first, one a line: a string set keeps no order. */
        private const val ORDER = "searchHistoryOrder"

        @Volatile
        private var instance: SearchHistoryStore? = null

        fun getInstance(): SearchHistoryStore {
            // Double-checked locking on the volatile field, so only one store is built across
            // threads.
            if (instance == null) synchronized(SearchHistoryStore::class.java) {
                if (instance == null) {
                    val preferences = BasicConfig.getInstance().appContext.getSharedPreferences(
                        "search_history_store",
                        Context.MODE_PRIVATE
                    )
                    instance = SearchHistoryStore(preferences)
                }
            }
            return instance!!
        }
    }

    init {
        loadHistory()
    }

    private fun loadHistory() {
        val order = getString(ORDER, "").split('\n')
        // A text missing from the saved order gets index -1 and sorts before all others.
        for (text in getStringSet(TAG, HashSet()).sortedBy { order.indexOf(it) }) {
            historyMap[text] = SearchKeyword(text)
        }
    }

    fun getHistoryItems(): List<SearchKeyword> {
        // Reversed so the newest keyword comes first.
        return historyMap.values.toList().asReversed()
    }

    fun getRecentItems(): List<SearchKeyword> {
        val list = historyMap.values.toList().asReversed()
        return if (list.size > 3) list.subList(0, 3) else list
    }

    fun addHistory(keyword: SearchKeyword) {
        // Removing first puts an existing keyword at the end, as the newest, without a duplicate.
        historyMap.remove(keyword.content)
        val set = HashSet<String>()
        historyMap[keyword.content] = keyword
        set.addAll(historyMap.keys)
        putStringSet(TAG, set)
        putString(ORDER, historyMap.keys.joinToString("\n"))
    }

    fun clearHistory() {
        historyMap.clear()
        putStringSet(TAG, HashSet())
    }
}
