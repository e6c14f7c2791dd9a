package com.seldaro.core.network.socket

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReconnectBackoffTest {

    @Test
    fun backoffDoublesUpToCap() {
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 16000L, 30000L, 30000L), (0..6).map { computeReconnectDelay(it) })
        assertEquals(30000L, computeReconnectDelay(Int.MAX_VALUE))
    }

    @Test
    fun jitterStaysBetweenFloorAndCappedBackoff() {
        val random = Random(42)
        repeat(200) {
            val delay = jitteredReconnectDelay(3, random = random)
            assertTrue("$delay", delay in MIN_RECONNECT_DELAY_MS..8000L)
        }
        // At or below the floor there is no jitter.
        assertEquals(100L, jitteredReconnectDelay(0, baseDelayMs = 100L, random = random))
    }

    @Test
    fun connectUrlNormalisesPathAndEncodesQuery() {
        assertEquals(
            "wss://rt.example.test/ws/connect?token=a%2Bb&deviceId=d1&appId=app",
            buildSocketConnectUrl("wss://rt.example.test/ws/", "a+b", "d1", "app", businessId = " "),
        )
    }
}
