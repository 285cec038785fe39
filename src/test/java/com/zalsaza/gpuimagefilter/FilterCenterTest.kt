/*
 * Drives the FilterCenter singleton under Robolectric and checks what its observers, filter-info
 * listeners and query handlers are told. Observers and info listeners are registered under an
 * integer key, and a change made under one key must reach only the callbacks under that key. The
 * shared observer writes into seen and tokens. Each test idles the main looper before asserting,
 * so any calls posted there have already run. The singleton is shared across tests, so each test
 * works under its own key.
 */
package com.zalsaza.gpuimagefilter

import com.dorvarex.girgir.StartTest
import com.zalsaza.gpuimagefilter.filter.FilterCenter
import com.zalsaza.gpuimagefilter.filter.GroupFilter
import com.zalsaza.gpuimagefilter.filter.SkillQueryFilter
import com.zalsaza.gpuimagefilter.param.BeautyParam
import com.zalsaza.gpuimagefilter.param.FilterParam
import com.zalsaza.gpuimagefilter.param.LutParam
import com.zalsaza.gpuimagefilter.utils.EventListener
import com.zalsaza.gpuimagefilter.utils.FilterInfo
import com.zalsaza.gpuimagefilter.utils.IFilterInfoListener
import com.zalsaza.gpuimagefilter.utils.QueryRequireSkillListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FilterCenterTest {
    /**
     * Every recorded observer call as text, in arrival order, which the tests compare whole.
     */
    private val seen = mutableListOf<String>()
    /**
     * Tokens from the recorded calls in arrival order. The first test needs them in non-decreasing
     * order.
     */
    private val tokens = mutableListOf<Long>()

    /**
     * Records add, remove, modify and the two batch calls. Restart, cache-clear, skill-query and
     * action callbacks are left empty, so they leave no trace in seen.
     */
    private val observer = object : FilterCenter.FilterObserverInterface {
        override fun onFilterAdd(filter: FilterInfo, token: Long) { seen += "add ${filter.type}"; tokens += token }
        override fun onFilterRemove(id: Int, token: Long) { seen += "remove"; tokens += token }
        // Records the filter's param count and the needsConsume flag, so an updateFilterParam can
        // be told apart from a modifyFilterParam.
        override fun onFilterModify(filter: FilterInfo, token: Long, needsConsume: Boolean) { seen += "modify ${filter.params.size} $needsConsume"; tokens += token }
        override fun onFilterRestart(id: Int, token: Long) {}
        override fun onCacheClear() {}
        override fun onFilterRequireSkillQuery(filter: FilterInfo, token: Long, listener: QueryRequireSkillListener) {}
        override fun onFilterBatchAdd(infos: ArrayList<FilterInfo>, token: Long) { seen += "batch add ${infos.map { it.id }}" }
        override fun onFilterBatchRemove(ids: ArrayList<Int>, token: Long) { seen += "batch remove ${ids.sorted()}" }
        override fun onFilterBatchModify(infos: ArrayList<FilterInfo>, token: Long) {}
        override fun onFilterClearActions(token: Long) {}
        override fun onFilterRestoreActions(token: Long) {}
    }

    @Test
    fun addChangeAndRemoveAFilterWithTheKeysObserversTold() {
        StartTest.launch()
        val center = FilterCenter.getInstance()
        // Key 7 is the key the filter calls below use. The second observer, under key 8, must hear
        // nothing.
        center.addObserver(observer, null, 7)
        val other = mutableListOf<String>()
        // Forwards every callback to the first observer except onFilterAdd. An add wrongly sent to
        // key 8 lands in other, and any other call sent there would show up twice in seen.
        center.addObserver(object : FilterCenter.FilterObserverInterface by observer {
            override fun onFilterAdd(filter: FilterInfo, token: Long) { other += "add" }
        }, null, 8)
        val told = mutableListOf<List<FilterInfo>>()
        center.addFilterInfoListener(object : IFilterInfoListener {
            override fun onFilterInfo(key: Int, filters: List<FilterInfo>) { told += filters }
        }, 7)

        // Adds a type-5 filter with empty JSON params. Its id is used for the modify and the
        // remove.
        val id = center.addFilter(5, "{}", 7)
        // The returned param id feeds modifyFilterParam. The observer sees a modify with one param
        // and needsConsume true.
        val paramId = center.updateFilterParam(5, BeautyParam(), 7)
        assertTrue(center.modifyFilterParam(id, paramId, BeautyParam(), 7, false))
        // No type-8 filter exists under key 7, so the call returns -1 and adds nothing to seen.
        assertEquals(-1, center.updateFilterParam(8, LutParam(), 7))
        assertTrue(center.removeFilter(id, 7))
        ShadowLooper.idleMainLooper()

        // The modify call passes false, which shows up as the third entry.
        assertEquals(listOf("add 5", "modify 1 true", "modify 1 false", "remove"), seen)
        // Sorting leaves the list unchanged only if the tokens arrived in non-decreasing order.
        assertEquals(tokens.sorted(), tokens)
        assertEquals(emptyList<String>(), other)
        assertEquals(0, center.getFilterList(7).size)
        // Each chain the listener was told stays as it was then.
        assertEquals(listOf(listOf(0), listOf(1), listOf(1), listOf()), told.map { chain -> chain.map { it.params.size } })
        center.addFilterInfoListener(null, 7)
    }

    @Test
    fun aLoadedListKeepsItsIdsInOrderAndNewIdsComeAfterThem() {
        val center = FilterCenter.getInstance()
        center.addObserver(observer, null, 9)
        // Type 8 with id 500 is listed before type 5 with id 400. The returned ids come out 400,
        // 500, which follows both the order fields and the ids.
        val ids = center.addFiltersFromString("""[{"type":8,"id":500,"order":2},{"type":5,"id":400,"order":1,"params":[{"id":3}]}]""", 9, false)
        // A filter added after the load must get an id above 500, the largest loaded one.
        val next = center.addFilter(7, "{}", 9)
        // Reported as one batch remove. The observer sorts the ids, so the expected text is
        // independent of removal order.
        center.clearType(9)
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(400, 500), ids)
        assertTrue(next > 500)
        // The batch remove names both loaded ids and the one added later.
        assertEquals(listOf("batch add [400, 500]", "add 7", "batch remove [400, 500, $next]"), seen)
    }

    @Test
    fun removingOneQueryHandlerLeavesTheOthersAndEachTypeIsRegisteredOnce() {
        val center = FilterCenter.getInstance()
        val events = mutableListOf<Int>()
        center.addQueryHandler(1, handler(events, 1))
        center.addQueryHandler(2, handler(events, 2))
        // Removing type 1 must leave type 2's handler in place, so only 2 is recorded.
        center.removeQueryHandler(1)
        center.invokeQueryHandler(1, 23, 1024, "", FilterParam())
        center.invokeQueryHandler(2, 23, 1024, "", FilterParam())
        assertEquals(listOf(2), events)

        // 24 registered filter types. Types 20 and 23 map to the skill-query and group filter
        // classes.
        assertEquals(24, center.filterTypes.size)
        assertEquals(SkillQueryFilter::class.java, center.getFilterType(20).primaryClass)
        assertEquals(GroupFilter::class.java, center.getFilterType(23).primaryClass)
    }

    /**
     * The listener records n on every call, whatever the event arguments.
     */
    private fun handler(events: MutableList<Int>, n: Int) = object : EventListener() {
        override fun onEvent(eid: Int, pid: Int?, result: Any?, filterParam: FilterParam?) { events += n }
    }
}
