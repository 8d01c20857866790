package syvitec.android.cache

import com.jakewharton.disklrucache.DiskLruCache
import java.io.IOException
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import soldafen.AssignmentGroup
import soldafen.AssignmentServiceClient
import syvitec.android.AssignmentStore
import syvitec.android.CachedValue
import syvitec.android.bind
import syvitec.android.combine
import syvitec.android.combineCachedValuePtrList
import syvitec.android.getCachedValuePtr
import syvitec.android.map
import syvitec.android.saveCachedValue
import syvitec.android.ui.GlobalState

/** The rules of the disk cache, for both getCachedValuePtr (SIS) and AssignmentStore's loaders. */
class CacheRulesTest {
    @get:Rule
    val dir = TemporaryFolder()

    private val old = listOf(AssignmentGroup("old", emptyList()))
    private var new = listOf(AssignmentGroup("new", emptyList()))
    private var serverUp = true
    private val fetch = { if (serverUp) new else throw IOException("server down") }

    @Before
    fun openCache() {
        GlobalState.diskLruCache = DiskLruCache.open(dir.root, 1, 1, 1_000_000)
        GlobalState.assignmentServices[1] = object : AssignmentServiceClient {
            override fun getCourses() = error("not used")
            override fun getAssignments(courseId: String) = fetch()
            override fun getAssignmentPosts(assignmentId: String) = error("not used")
        }
    }

    /**
     * Stores the old value aged [age] under [key], then reads it through [ptr]: the value read, and
     * whether it carries the time the old value was stored.
     */
    private fun read(key: String, ptr: (Boolean) -> CachedValue<List<AssignmentGroup>>, age: Duration,
                     up: Boolean, force: Boolean = false): Pair<List<AssignmentGroup>, Boolean> {
        val stored = Instant.now() - age
        saveCachedValue(key, CachedValue(stored, old))
        serverUp = up
        return ptr(force).let { it.value to (it.stored.epochSecond == stored.epochSecond) }
    }

    private fun checkLimits(key: String, soft: Duration, ptr: (Boolean) -> CachedValue<List<AssignmentGroup>>) {
        val hour = Duration.ofHours(1)
        val hard = soft + Duration.ofDays(7)
        // Within the soft limit the server is not asked; past it a failing refresh keeps the stored
        // value and its time until the hard limit.
        assertEquals(old to true, read(key, ptr, soft - hour, up = false))
        assertEquals(old to true, read(key, ptr, soft + hour, up = false))
        assertEquals(old to true, read(key, ptr, hard - hour, up = false))
        assertThrows(IOException::class.java) { read(key, ptr, hard + hour, up = false) }
        // A forced refresh asks the server even for a fresh value, and keeps it when that fails.
        assertEquals(old to true, read(key, ptr, soft - hour, up = false, force = true))
        assertEquals(new to false, read(key, ptr, soft - hour, up = true, force = true))
        // A stale value is replaced, and the new one is stored with the time it was fetched.
        assertEquals(new to false, read(key, ptr, soft + hour, up = true))
        serverUp = false
        val stored = ptr(false)
        assertEquals(new, stored.value)
        assertTrue(Duration.between(stored.stored, Instant.now()) < Duration.ofSeconds(3))
        // An entry that does not decode as the value's type is a miss: no fallback when the server fails.
        saveCachedValue(key, CachedValue(Instant.now(), "not a list"))
        assertThrows(IOException::class.java) { ptr(false) }
        serverUp = true
        assertEquals(new, ptr(false).value)
    }

    @Test
    fun softAndHardLimits() {
        checkLimits("sis-test", Duration.ofDays(1), getCachedValuePtr("sis-test", Duration.ofDays(1), fetch))
        checkLimits("assignments-1-assignments-c", Duration.ofDays(3), AssignmentStore.getAssignmentsCached(1, "c"))
    }

    @Test
    fun aValueTooLargeToStoreIsStillReturnedAndTheEntryStaysWritable() {
        val small = new
        for (ptr in listOf(getCachedValuePtr("sis-big", Duration.ofDays(1), fetch), AssignmentStore.getAssignmentsCached(1, "big"))) {
            new = listOf(AssignmentGroup("x".repeat(70_000), emptyList()))
            assertEquals(new, ptr(false).value)
            new = small
            ptr(true)
            serverUp = false
            assertEquals(small, ptr(false).value)
            serverUp = true
        }
    }

    @Test
    fun bindCombineMapKeepTheOldestTimeAndPassTheRefreshFlag() {
        val older = Instant.ofEpochSecond(1_000)
        val newer = Instant.ofEpochSecond(2_000)
        val flags = mutableListOf<Boolean>()
        fun <T> at(time: Instant, value: T): (Boolean) -> CachedValue<T> = { flags += it; CachedValue(time, value) }
        for ((first, second) in listOf(older to newer, newer to older)) {
            val bound = (at(first, 1) bind { n -> at(second, n + 1) })(true)
            assertEquals(older to 2, bound.stored to bound.value)
            val combined = (at(first, 1) combine at(second, 2))(true)
            assertEquals(older to (1 to 2), combined.stored to combined.value)
            val list = combineCachedValuePtrList(listOf(at(first, 1), at(second, 2)))(true)
            assertEquals(older to listOf(1, 2), list.stored to list.value)
        }
        val mapped = at(older, 1).map { it + 1 }(true)
        assertEquals(older to 2, mapped.stored to mapped.value)
        assertEquals(List(13) { true }, flags)
    }
}
