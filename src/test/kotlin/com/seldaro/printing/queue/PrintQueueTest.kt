/*
 * Checks PrintQueue's state rules with an in-memory store, a limit of two retries and a clock
 * fixed at 1000.
 */
package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.model.ProtocolType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrintQueueTest {
    private val queue = PrintQueue(InMemoryPrintJobStore(), RetryPolicy(maxRetries = 2), clock = { 1_000L })

    private suspend fun submit(sequence: Long) =
        queue.submit("app", "biz", "till", sequence, ProtocolType.EscPos, "tcp://h:9100", byteArrayOf(1), "{}")

    /**
     * A job has to be marked submitted before it can be marked failed, so this helper does both.
     */
    private suspend fun fail(id: String) {
        queue.markSubmitted(id).getOrThrow()
        queue.markFailed(id, "io").getOrThrow()
    }

    @Test
    fun failedJobIsRetriedUntilThePolicyRunsOut() = runBlocking {
        val id = submit(1).getOrThrow().id
        fail(id)
        for (n in 1..2) {
            val retried = queue.retry(id).getOrThrow()
            // Each allowed retry puts the job back to Pending and raises retryCount by one.
            assertEquals(PrintJobState.Pending to n, retried.state to retried.retryCount)
            fail(id)
        }

        // The third retry is refused, and the error names the limit.
        val refused = queue.retry(id).exceptionOrNull()
        assertTrue(refused is PrintErrorException && "exceeded max retries (2)" in refused.message!!)
    }

    @Test
    fun inFlightJobsAndDuplicateSubmitsAreRefused() = runBlocking {
        val id = submit(1).getOrThrow().id
        queue.markSubmitted(id).getOrThrow()
        queue.markInFlight(id).getOrThrow()

        assertTrue("InFlight" in queue.retry(id).exceptionOrNull()!!.message!!)
        // Submitting sequence 1 again for the same app, business and till is refused as
        // DuplicateJob.
        assertTrue((submit(1).exceptionOrNull() as PrintErrorException).error is PrintError.Queue.DuplicateJob)
    }
}
