/*
 * Checks ComputeExecutionViewModel's two listings, by job into executionsForJob and by node into
 * executionsForNode. It also checks that ComputeExecutionNetwork invokes a success callback once
 * even when that callback throws.
 */
package com.seldaro.compute.feature.execution

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.network.ComputeExecutionNetwork
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import com.seldaro.core.di.SeldaroKoin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking

class ComputeExecutionViewModelTest {

    @Test
    fun executionsAreListedByJobAndByNode() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/executions/by-job" -> """{"status":"SUCCESS","payload":[{"jobId":"j1","attemptNumber":2,"exitCode":0}]}"""
            "POST /api/compute/executions/by-node" -> """{"status":"SUCCESS","payload":[{"jobId":"j1","nodeId":"n1"}]}"""
            else -> null
        }
    }.use {
        val vm: ComputeExecutionViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listByJob(ListExecutionsByJobRequest("j1"), it) })
        // The first execution listed for j1 carries attemptNumber 2 from the reply.
        assertEquals(2, vm.executionsForJob.awaitValue { it.isNotEmpty() }[0].attemptNumber)
        assertTrue(awaitCallback { vm.listByNode(ListExecutionsByNodeRequest("n1"), it) })
        // The by-node reply is stored apart from the by-job list, so each flow holds its own
        // single entry.
        assertEquals("n1", vm.executionsForNode.awaitValue { it.isNotEmpty() }[0].nodeId)
    }

    @Test
    fun aCallbackThatThrowsOnSuccessRunsOnce() = ComputeTestServer { k, _ ->
        if (k == "POST /api/compute/executions/by-job") """{"status":"SUCCESS","payload":[]}""" else null
    }.use {
        var calls = 0
        // The callback counts itself and then throws, and runCatching absorbs the error so the
        // count can be checked. The count stays 1 only if the thrown error is not fed back into
        // the same callback.
        runBlocking { runCatching { ComputeExecutionNetwork.shared().listByJob(ListExecutionsByJobRequest("j1")) { calls++; error("caller failed") } } }
        assertEquals(1, calls)
    }
}
