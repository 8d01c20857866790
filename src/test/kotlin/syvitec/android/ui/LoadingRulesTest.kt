package syvitec.android.ui

import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test

/** tryGet, which WithResourceKeyed runs for a load and for Retry and Wait longer. */
class LoadingRulesTest {
    private val res = mutableStateOf<LoadingResource<String>>(LoadingResource.Loading())
    private val timeout = mutableStateOf(300L)

    /** Runs one attempt and returns the state it ends in. */
    private fun attempt(getter: () -> String): LoadingResource<String> {
        val before = res.value
        tryGet(getter, res, timeout)
        val end = System.currentTimeMillis() + 10_000
        while (res.value === before || res.value is LoadingResource.Loading) {
            check(System.currentTimeMillis() < end) { "still loading" }
            Thread.sleep(10)
        }
        return res.value
    }

    private fun shown(state: LoadingResource<String>) = when (state) {
        is LoadingResource.Loaded -> state.value
        else -> state.javaClass.simpleName
    }

    @Test
    fun hungAttemptsTimeOutAndEndingLaterDoNotOverwriteALaterAttempt() {
        val server = CountDownLatch(1)
        // As many hung attempts as the machine has cores, half ending in a result, half in a failure.
        repeat(maxOf(2, Runtime.getRuntime().availableProcessors())) { i ->
            assertEquals("TimedOut", shown(attempt { server.await(); if (i % 2 == 0) "late" else throw IOException("late") }))
        }
        timeout.value += 5000
        assertEquals("fresh", shown(attempt { "fresh" }))
        server.countDown()
        Thread.sleep(500)
        assertEquals("fresh", shown(res.value))
    }

    @Test
    fun anAttemptStillRunningWhenANewerOneStartsDoesNotOverwriteIt() {
        val server = CountDownLatch(1)
        // Keys changed while this load still ran: its timeout and its late result come after the newer one.
        tryGet({ server.await(); "stale" }, res, timeout)
        assertEquals("fresh", shown(attempt { "fresh" }))
        Thread.sleep(500)
        server.countDown()
        Thread.sleep(200)
        assertEquals("fresh", shown(res.value))
    }
}
