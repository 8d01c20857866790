/*
 * Caches values on disk in the DiskLruCache held by GlobalState. Each entry sits under the SHA-256
 * hex of its key and holds an epoch-second timestamp followed by the value's JSON. The getters
 * return a stored value while it is younger than the duration; otherwise they call the getter,
 * write the result and fall back to the stored value on failure. Pointers are functions of a
 * forceRefresh flag, and bind, combine, map and the list combiner compose them, passing the flag
 * through and keeping the oldest timestamp. All writes hold cacheEditorLock; reads do not.
 */
package syvitec.android

import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import soldafen.AuthenticatedClient
import soldafen.NotAuthenticatedException
import syvitec.android.ui.GlobalState

/**
 * encodeDefaults writes properties equal to their defaults, and allowStructuredMapKeys lets maps
 * with non-primitive keys be encoded.
 */
val CacheJson = Json { encodeDefaults = true; allowStructuredMapKeys = true }

val cacheEditorLock = Object()

// When the Boolean is true the getter is always called; the stored value serves only if it fails.
inline fun<reified T> getCachedValuePtr(key: String, duration: Duration?, noinline getter: () -> T): (Boolean) -> CachedValue<T> = ptr@{ forceRefresh: Boolean ->
    val offlineCacheMinDuration = Duration.ofDays(7)
    // A null duration leaves this null too, so a failed getter may fall back to any stored value.
    // With a one-hour duration the fallback lasts up to seven days and one hour.
    val effectiveCacheMinDuration = duration?.plus(offlineCacheMinDuration)
    val cachedValue = getCachedValueOrNull<T>(key)
    // Example: stored at 10:00 with a 30-minute duration, a call at 10:29 returns the entry, while
    // a call at 10:30 reaches the getter.
    if (
        !forceRefresh && cachedValue != null &&
        !(duration != null && cachedValue.stored + duration <= Instant.now())
    ) {
        cachedValue
    } else {
        val value = try {
            getter()
        } catch (e: Exception) {
            // Fall back to the stored value while it is not older than the extended limit.
            if (
                cachedValue != null &&
                !(effectiveCacheMinDuration != null &&
                cachedValue.stored + effectiveCacheMinDuration <= Instant.now())
            ) {
                return@ptr cachedValue
            } else {
                throw e
            }
        }
        // Shadows the raw key with its hash so the write lands where getCachedValueOrNull reads.
        val key = key.encodeCacheKey()
        val cachedValue = CachedValue(Instant.now(), value)
        synchronized(cacheEditorLock) {
            val editor = GlobalState.diskLruCache!!.edit(key)
            val out = DataOutputStream(editor.newOutputStream(0))
            try {
                // The timestamp is kept in whole seconds, so sub-second precision is lost on
                // reload.
                out.writeLong(cachedValue.stored.epochSecond)
                // writeUTF throws on text over 65535 encoded bytes; the catch below then aborts
                // and the fresh value is still returned.
                out.writeUTF(CacheJson.encodeToString(cachedValue.value))
                out.close()
                editor.commit()
            } catch (e: Exception) {
                // The edit is aborted, not left open to lock the entry; the value is returned unstored.
                out.close()
                editor.abort()
            }
        }
        cachedValue
    }
}

fun String.encodeCacheKey(): String {
    // Each digest byte becomes two lowercase hex digits, giving 64 characters for any input.
    return MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
}

inline fun<reified T> getCachedValueOrNull(key: String): CachedValue<T>? {
    val key = key.encodeCacheKey()
    // For an absent entry DiskLruCache.get returns null, so the read below throws and the function
    // returns null, as it does when decoding fails.
    val snapshot = GlobalState.diskLruCache!!.get(key)
    return try {
        val stream = snapshot.getInputStream(0)
        val inp = DataInputStream(stream)
        val timestamp = Instant.ofEpochSecond(inp.readLong())
        val value =
            CacheJson.decodeFromString<T>(inp.readUTF())

        inp.close()
        CachedValue<T>(timestamp, value)
    } catch (e: Exception) {
        null
    } finally {
        // Also closes the entry's stream when the read fails.
        snapshot?.close()
    }
}

/**
 * Unlike the getters, this rethrows a failed write after aborting it.
 */
inline fun<reified T> saveCachedValue(key: String, cachedValue: CachedValue<T>) {
    synchronized(cacheEditorLock) {
        // Hashed as the readers hash it.
        val editor = GlobalState.diskLruCache!!.edit(key.encodeCacheKey())
        val out = DataOutputStream(editor.newOutputStream(0))
        try {
            out.writeLong(cachedValue.stored.epochSecond)
            out.writeUTF(CacheJson.encodeToString(cachedValue.value))
            out.close()
            editor.commit()
        } catch (e: Exception) {
            // The edit is aborted, not left open to lock the entry.
            out.close()
            editor.abort()
            throw e
        }
    }
}

/**
 * Here forceRefresh skips reading, so a failing getter has no stored value to fall back on and its
 * exception propagates.
 */
inline fun<reified T> getCachedValue(key: String, noinline getter: () -> T, duration: Duration?, offlineCacheMinDuration: Duration? = duration?.plus(Duration.ofDays(7)), forceRefresh: Boolean = false): CachedValue<T> {
    val cachedValue = if (forceRefresh) {
        null
    } else {
        val key = key.encodeCacheKey()
        val snapshot = GlobalState.diskLruCache!!.get(key)
        try {
            val inp = DataInputStream(
                snapshot.getInputStream(0)
            )
            val timestamp = Instant.ofEpochSecond(inp.readLong())
            val value =
                CacheJson.decodeFromString<T>(inp.readUTF())

            inp.close()
            CachedValue<T>(timestamp, value)
        } catch (e: Exception) {
            null
        } finally {
            snapshot?.close()
        }
    }
    return if (
        cachedValue != null &&
        !(duration != null && cachedValue.stored + duration <= Instant.now())
    ) {
        cachedValue
    } else {
        val value = try {
            getter()
        } catch (e: Exception) {
            // Fall back to the stored value while it is not older than the extended limit.
            if (
                cachedValue != null &&
                !(offlineCacheMinDuration != null &&
                cachedValue.stored + offlineCacheMinDuration <= Instant.now())
            ) {
                return cachedValue
            } else {
                throw e
            }
        }
        val key = key.encodeCacheKey()
        val cachedValue = CachedValue(Instant.now(), value)
        synchronized(cacheEditorLock) {
            val editor = GlobalState.diskLruCache!!.edit(key)
            val out = DataOutputStream(editor.newOutputStream(0))
            try {
                out.writeLong(cachedValue.stored.epochSecond)
                out.writeUTF(CacheJson.encodeToString(cachedValue.value))
                out.close()
                editor.commit()
            } catch (e: Exception) {
                // The edit is aborted, not left open to lock the entry; the value is returned unstored.
                out.close()
                editor.abort()
            }
        }
        cachedValue
    }
}

/**
 * The value of this pointer chooses the next pointer, and both run with the same flag. Example:
 * entries stored at 09:00 and 10:00 give 09:00.
 */
infix fun<A, B> ((Boolean) -> CachedValue<A>).bind(f: (A) -> ((Boolean) -> CachedValue<B>)): (Boolean) -> CachedValue<B> {
    return { forceRefresh: Boolean ->
        val prev = this(forceRefresh)
        val next = f(prev.value)(forceRefresh)
        CachedValue(minOf(prev.stored, next.stored), next.value)
    }
}

/**
 * Both pointers run in order on every call, and the pair takes the older timestamp.
 */
infix fun<A, B> ((Boolean) -> CachedValue<A>).combine(ptr2: (Boolean) -> CachedValue<B>): (Boolean) -> CachedValue<Pair<A, B>> {
    return { forceRefresh: Boolean ->
        val v1 = this(forceRefresh)
        val v2 = ptr2(forceRefresh)
        CachedValue(minOf(v1.stored, v2.stored), v1.value to v2.value)
    }
}

/**
 * f runs again on every call; only the source value is cached.
 */
fun<A, B> ((Boolean) -> CachedValue<A>).map(f: (A) -> B): (Boolean) -> CachedValue<B> {
    return { forceRefresh: Boolean ->
        val prev = this(forceRefresh)
        CachedValue(prev.stored, f(prev.value))
    }
}

fun<T> combineCachedValuePtrList(ptrs: List<(Boolean) -> CachedValue<T>>): (Boolean) -> CachedValue<List<T>> {
    return { forceRefresh: Boolean ->
        val results = ptrs.map { it(forceRefresh) }
        // minOf throws NoSuchElementException when ptrs is empty.
        val timestamp = results.minOf { it.stored }
        CachedValue(timestamp, results.map { it.value })
    }
}

/**
 * Only an AuthenticatedClient gets the retry. f runs at most twice, and a second
 * NotAuthenticatedException, or one from login, propagates.
 */
fun<T> loginRetry(client: Any, f: () -> T): T {
    return if (client is AuthenticatedClient) {
        try {
            f()
        } catch (e: NotAuthenticatedException) {
            client.login()
            f()
        }
    } else {
        f()
    }
}
