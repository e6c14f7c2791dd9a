package com.seldaro.core.network.socket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OutboundSocketQueueTest {

    @Test
    fun restoresPersistedFramesAheadOfLiveOnesAndPersistsOnFlush() {
        val saved = mutableMapOf<String, String?>()
        val queue = OutboundSocketQueue(maxSize = 3)
        queue.enqueue("live")
        queue.attachPersistence({ key, json -> saved[key] = json }, { """["old1","old2"]""" })
        assertEquals("old1", queue.peek())

        queue.enqueue("newest") // over the cap: the oldest frame is evicted
        queue.flush()
        assertEquals("""["old2","live","newest"]""", saved.values.single())

        assertEquals(listOf("old2", "live", "newest"), queue.drainAll())
        queue.flush()
        assertNull(saved.values.single())
    }
}
