package syvitec.android

import java.io.DataInputStream
import java.io.DataOutputStream
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import soldafen.AssignmentGroup
import soldafen.AssignmentServiceClient
import soldafen.Course
import soldafen.Post
import syvitec.android.ui.GlobalState

object AssignmentStore {
    fun client(id: Long): AssignmentServiceClient {
        return GlobalState.assignmentServices[id]!!
    }

    fun getCoursesCached(clientId: Long) = cached<List<Course>>(
        key = "assignments-$clientId-courses",
        softInvalidateAfter = Duration.ofDays(100),
        compute = {
            loginRetry(client(clientId)) { client(clientId).getCourses() }
        }
    )

    fun getAssignmentsCached(clientId: Long, courseId: String) = cached<List<AssignmentGroup>>(
        key = "assignments-$clientId-assignments-$courseId",
        softInvalidateAfter = Duration.ofDays(3),
        compute = {
            loginRetry(client(clientId)) { client(clientId).getAssignments(courseId) }
        }
    )

    fun getAssignmentPostsCached(clientId: Long, assignmentId: String) = cached<List<Post>>(
        key = "assignments-$clientId-assignment-posts-$assignmentId",
        softInvalidateAfter = Duration.ofDays(1),
        compute = {
            loginRetry(client(clientId)) { client(clientId).getAssignmentPosts(assignmentId) }
        }
    )

    // Returns a loader that reads the value from the disk cache and recomputes it once it is older
    // than softInvalidateAfter or when forced to refresh. If recomputing fails, the cached value is
    // still returned until it is a further 7 days old.
    private inline fun <reified T> cached(
        key: String,
        softInvalidateAfter: Duration?,
        crossinline compute: () -> T,
    ): (Boolean) -> CachedValue<T> = fun(forceRefresh: Boolean): CachedValue<T> {
        var value: CachedValue<T>? = null
        // Stale values outlive refresh failures by 7 days past the soft limit: 3 days soft gives
        // 10 days hard. Null means no expiry.
        val hardInvalidateAfter = softInvalidateAfter?.plus(Duration.ofDays(7))
        run {
            val cacheKey = key.encodeCacheKey()
            val snapshot = GlobalState.diskLruCache!!.get(cacheKey)
            // Any failure while reading or decoding counts as a cache miss.
            try {
                // Entry layout is epoch seconds as a long, then the value as JSON via readUTF,
                // matching the writer below.
                val inStream = DataInputStream(snapshot.getInputStream(0))
                val stored = Instant.ofEpochSecond(inStream.readLong())
                val decoded = CacheJson.decodeFromString<T>(inStream.readUTF())
                inStream.close()
                value = CachedValue(stored, decoded)
            } catch (e: Exception) {
            } finally {
                // Also closes the entry's stream when the read fails.
                snapshot?.close()
            }
        }
        // Recompute when forced, nothing was read or the soft limit has passed. A null limit keeps a
        // read value forever.
        if (forceRefresh || value == null || softInvalidateAfter != null && value.stored.plus(softInvalidateAfter) <= Instant.now()) {
            val fresh = try {
                compute()
            } catch (e: Exception) {
                // A refresh failure surfaces only when there is no stale value or it is past the
                // hard limit.
                if (value == null || hardInvalidateAfter != null && value.stored.plus(hardInvalidateAfter) <= Instant.now()) {
                    throw e
                }
                return value
            }
            val cacheKey = key.encodeCacheKey()
            val result = CachedValue(Instant.now(), fresh)
            // A single lock keeps cache edits one at a time.
            synchronized(cacheEditorLock) {
                val editor = GlobalState.diskLruCache!!.edit(cacheKey)
                val outStream = DataOutputStream(editor.newOutputStream(0))
                try {
                    outStream.writeLong(result.stored.epochSecond)
                    // writeUTF throws if the JSON encodes to more than 65535 bytes.
                    outStream.writeUTF(CacheJson.encodeToString(result.value))
                    outStream.close()
                    editor.commit()
                } catch (e: Exception) {
                    // The edit is aborted, not left open to lock the entry; the fresh value is
                    // returned unstored.
                    outStream.close()
                    editor.abort()
                }
            }
            return result
        }
        return value
    }
}
