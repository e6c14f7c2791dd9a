package com.seldaro.ai.platform

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidProcessRunnerTest {

    // A command that runs past its timeout is stopped at the timeout, not when it ends by itself.
    @Test
    fun aCommandPastItsTimeoutIsStoppedInTime() = runBlocking<Unit> {
        val started = System.nanoTime()
        val result = AndroidProcessRunner().execute(listOf("sleep", "5"), timeoutMs = 300)
        val elapsedMs = (System.nanoTime() - started) / 1_000_000
        assertTrue(result.timedOut)
        assertEquals(124, result.exitCode)
        assertTrue("took ${elapsedMs}ms", elapsedMs < 4_000)
    }
}
