/*
 * Tests IFollowService, found through ServiceLocator and used as uid 10001, by checking both the
 * LiveData values it hands out and the rows it leaves in the server's relations table. relations()
 * filters that table by caller and type and returns the target uids in table order. The service
 * caches statuses, so a test clears the cache before a read it wants answered by the server. The
 * @After hook drops 10001's rows and clears the cache, so each test starts with no follows or
 * blocks.
 */
package com.dorvarex.girgir.profile

import com.dorvarex.girgir.StartTest
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.profile.api.IFollowService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.Server
import service.ServiceLocator

/** Follow and block as uid 10001 through the registered IFollowService, against the server's relations rows. */
@RunWith(RobolectricTestRunner::class)
class FollowServiceTest {

    @After
    fun end() {
        // Rows of every type for 10001 are removed, follows and blocks alike.
        Server.state.table("relations").removeAll { it.optLong("uid") == 10001L }
        ServiceLocator.find(IFollowService::class.java)!!.clearCache()
        StartTest.endConnection()
    }

    private fun relations(type: String) =
        Server.state.table("relations").filter { it.optLong("uid") == 10001L && it.optString("type") == type }.map { it.optLong("targetUid") }

    @Test
    fun followUnfollowAndBlockChangeTheServerAndTheStatusData() {
        StartTest.logIn()
        val follows = ServiceLocator.find(IFollowService::class.java)!!
        follows.clearCache()
        // The LiveData is returned at once; its value only arrives once the looper runs the posted
        // reply.
        val followed = follows.getFollowStatusData(10002)
        ShadowLooper.idleMainLooper()
        assertEquals(false, followed.value)

        follows.follow(true, 10002)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(10002L), relations("follow"))
        follows.clearCache()
        // After the cache is cleared, this read must come from the server. The same LiveData
        // object is checked again after the unfollow, so the service is expected to update it in
        // place.
        val asked = follows.getFollowStatusData(10002, true)
        ShadowLooper.idleMainLooper()
        assertEquals(true, asked.value)

        follows.follow(false, 10002)
        follows.setBlockStatus(true, 10002)
        ShadowLooper.idleMainLooper()
        // asked was obtained before the unfollow and is expected to turn false; the block status
        // is read fresh.
        assertEquals(listOf(false, true), listOf(asked.value, follows.getBlockStatusData(10002).value))
        // On the server, the unfollow removes the follow row and the block adds one block row for
        // 10002.
        assertEquals(listOf<Long>() to listOf(10002L), relations("follow") to relations("block"))
    }

    @Test
    fun blockingNoUserIsRefusedAndChangesNothing() {
        StartTest.logIn()
        val codes = ArrayList<Int>()
        // 99999 has no user row, so the server is expected to answer Server.NOT_FOUND.
        // onDataLoaded records 0, so an unexpected success would also show up in codes.
        ServiceLocator.find(IFollowService::class.java)!!.block(true, 99999, 0L, null, object : IDataCallback<Boolean> {
            override fun onDataLoaded(data: Boolean) { codes += 0 }
            override fun onDataNotAvailable(error: Int, msg: String?) { codes += error }
        })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Server.NOT_FOUND), codes)
        // A refused block must write no row.
        assertEquals(listOf<Long>(), relations("block"))
    }
}
