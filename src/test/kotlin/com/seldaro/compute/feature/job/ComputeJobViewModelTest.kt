/*
 * Checks ComputeJobViewModel against ComputeTestServer replies built from small JSON helpers. Each
 * test starts its own server and Koin graph through withServer and takes the view model from that
 * fresh graph. The tests cover how submit, bulk submit, cancel and retry reshape allJobs and
 * currentJob, and how listing stores pagination and feeds search. They also cover the stats and
 * error flows and the log stream's reconnect backoff.
 */
package com.seldaro.compute.feature.job

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.compute.feature.job.viewModel.StreamLogsCollector
import com.seldaro.core.di.SeldaroKoin
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeJobViewModelTest {

    /**
     * The command is cmd- plus the id, which is what the search test matches against.
     */
    private fun job(id: String, status: String = "QUEUED") = """{"jobId":"$id","command":"cmd-$id","status":"$status"}"""
    private fun one(id: String, status: String = "QUEUED") = """{"status":"SUCCESS","message":"","payload":${job(id, status)}}"""
    /**
     * A list reply with jobs a and b plus top-level pagination: page 2, limit 2, total 7, hasMore
     * true.
     */
    private val list = """{"status":"SUCCESS","message":"","payload":[${job("a")},${job("b")}],"page":2,"limit":2,"total":7,"hasMore":true}"""

    /**
     * use closes the server, and with it the Koin graph, once the test body returns, even if it
     * throws.
     */
    private fun <T> withServer(reply: (String, Int) -> String?, test: (ComputeTestServer, ComputeJobViewModel) -> T) =
        ComputeTestServer(reply).use { test(it, SeldaroKoin.get()) }

    @Test
    fun submitPutsTheNewJobFirstAndMakesItCurrent() = withServer({ k, _ -> if (k == "POST /api/compute/jobs/submit") one("j1") else null }) { server, vm ->
        val request = SubmitComputeJobRequest(jobType = "AI_TOOL", command = "agent", arguments = listOf("--x"), source = "SDK")
        assertTrue(awaitCallback { vm.submitJob(request, it) })
        assertEquals("j1", vm.allJobs.awaitValue { it.isNotEmpty() }.first().jobId)
        assertEquals("j1", vm.currentJob.value?.jobId)
        // The posted body keeps arguments as a JSON array.
        assertTrue(server.bodies["POST /api/compute/jobs/submit"]!!.contains("\"arguments\":[\"--x\"]"))
    }

    @Test
    fun rejectedSubmitReportsTheFallbackError() = withServer({ _, _ -> null }) { _, vm ->
        assertFalse(awaitCallback { vm.submitJob(SubmitComputeJobRequest(command = "x"), it) })
        // Every path gets a 404 with no body, so error holds the fixed fallback text.
        assertEquals("Failed to submit job", vm.error.awaitValue { it != null })
    }

    @Test
    fun bulkSubmitPrependsTheCreatedJobsInOrder() = withServer({ k, _ ->
        if (k == "POST /api/compute/jobs/bulk") """{"status":"SUCCESS","message":"","payload":[${job("c1")},${job("c2")}]}""" else null
    }) { _, vm ->
        assertTrue(awaitCallback { vm.bulkSubmitJobs(BulkSubmitComputeJobRequest(listOf(SubmitComputeJobRequest())), it) })
        // Starting from an empty list, the created jobs are added in the reply's order, c1 before
        // c2.
        assertEquals(listOf("c1", "c2"), vm.allJobs.awaitValue { it.size == 2 }.map { it.jobId })
    }

    @Test
    fun listStoresJobsAndPaginationAndSearchFiltersThem() = withServer({ k, _ -> if (k == "POST /api/compute/jobs/list") list else null }) { _, vm ->
        assertTrue(awaitCallback { vm.listJobs(ListComputeJobsRequest(page = 2, limit = 2), it) })
        assertEquals(7L, vm.pagination.awaitValue { it.total == 7L }.total)
        assertTrue(vm.pagination.value.hasMore)
        vm.allUnFilteredJobs.awaitValue { it.size == 2 }
        // The query is upper case while the stored command is cmd-b, so the filter ignores case;
        // cmd-a does not contain it and drops out of allJobs.
        vm.changeSearchQuery("CMD-B")
        assertEquals(listOf("b"), vm.allJobs.awaitValue { it.size == 1 }.map { it.jobId })
    }

    @Test
    fun retrieveMakesTheJobCurrent() = withServer({ k, _ -> if (k == "POST /api/compute/jobs/retrieve") one("r1", "RUNNING") else null }) { _, vm ->
        assertTrue(awaitCallback { vm.retrieveJob(RetrieveComputeJobRequest("r1"), it) })
        assertEquals("RUNNING", vm.currentJob.awaitValue { it != null }?.status)
    }

    @Test
    fun cancelAndRetrySwapTheJobInPlace() = withServer({ k, _ ->
        when (k) {
            "POST /api/compute/jobs/list" -> list
            "POST /api/compute/jobs/cancel" -> one("b", "CANCELLED")
            "POST /api/compute/jobs/retry" -> one("a", "QUEUED_RETRY")
            else -> null
        }
    }) { _, vm ->
        awaitCallback<Boolean> { vm.listJobs(ListComputeJobsRequest(), it) }
        vm.allJobs.awaitValue { it.size == 2 }
        assertTrue(awaitCallback { vm.cancelJob(CancelComputeJobRequest("b"), it) })
        // The cancelled copy replaces b at index 1, and a stays first and QUEUED.
        assertEquals(listOf("QUEUED", "CANCELLED"), vm.allJobs.awaitValue { it[1].status == "CANCELLED" }.map { it.status })
        assertTrue(awaitCallback { vm.retryJob(RetryComputeJobRequest("a"), it) })
        // The retried a replaces its old entry at index 0, so the order stays a, b and no third
        // entry appears.
        assertEquals(listOf("a", "b"), vm.allJobs.awaitValue { it[0].status == "QUEUED_RETRY" }.map { it.jobId })
    }

    @Test
    fun refreshStatsStoresTheCounts() = withServer({ k, _ ->
        if (k == "GET /api/compute/jobs/stats") """{"status":"SUCCESS","totalJobs":9,"runningJobs":2}""" else null
    }) { _, vm ->
        assertTrue(awaitCallback { vm.refreshStats(it) })
        // The stats reply keeps its counts at the top level, not under payload; runningJobs 2 is
        // read back as a Long.
        assertEquals(2L, vm.stats.awaitValue { it != null }?.runningJobs)
    }

    @Test
    fun logStreamReconnectsAfterAFailureAndKeepsOnlyDataLines() = withServer({ k, n ->
        // The first connection fails; the second streams two events and a comment line.
        if (k == "GET /api/compute/jobs/j1/logs/stream" && n > 0) "data: hello\n: ping\ndata: world\n" else null
    }) { server, vm ->
        val started = System.nanoTime()
        vm.streamLogs("j1")
        // Lines starting with "data: " lose that prefix and the ": ping" line is dropped, which
        // leaves exactly two lines.
        assertEquals(listOf("hello", "world"), vm.liveLogs.awaitValue { it.size == 2 })
        // The first reconnect waits the initial one-second backoff.
        assertTrue(System.nanoTime() - started >= 1_000_000_000L)
        // Exactly two connections are made: the first one that failed and the one that streamed.
        assertEquals(2, server.hits["GET /api/compute/jobs/j1/logs/stream"])
        assertEquals(null, vm.error.awaitValue { it == null })
    }

    @Test
    fun aReceivedLineResetsTheBackoffAndClearsTheError() = withServer({ _, _ -> null }) { _, vm ->
        val backoff = Ref.LongRef().apply { element = 16_000L }
        kotlinx.coroutines.runBlocking {
            // A reconnect error is put in place first so that the collector clearing it can be
            // seen.
            vm.repository.emitError("Log stream disconnected — reconnecting…")
            // Builds the collector directly over the shared backoff and the view model and feeds
            // it one line, as the stream would.
            StreamLogsCollector(backoff, vm).emit("line")
        }
        assertEquals(1_000L, backoff.element)
        assertEquals(null, vm.error.value)
        assertEquals(listOf("line"), vm.liveLogs.awaitValue { it.isNotEmpty() })
    }
}
