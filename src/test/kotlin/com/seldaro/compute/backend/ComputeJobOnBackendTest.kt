package com.seldaro.compute.backend

import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.di.computeModule
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.di.coreModule
import com.seldaro.core.network.rest.SeldaroClientConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.backend.BackendServer

/** A compute job submitted through the SDK runs to its end on the backend stand-in, its log streamed back. */
class ComputeJobOnBackendTest {
    @Before
    fun start() {
        val port = BackendServer.start(port = 0)
        SeldaroClientConfig.appId = "app"
        startKoin { modules(coreModule, computeModule) }
        SeldaroConfig.shared().activeServerAddress = "http://127.0.0.1:$port"
    }

    @After
    fun stop() {
        stopKoin()
        BackendServer.stop()
    }

    @Test
    fun submittedJobStreamsItsLogUntilItEnds() {
        val vm: ComputeJobViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.submitJob(SubmitComputeJobRequest(jobType = "SHELL", command = "echo", arguments = listOf("hi")), it) })
        val jobId = vm.currentJob.awaitValue { it != null }!!.jobId
        vm.streamLogs(jobId)
        val logs = vm.liveLogs.awaitValue { it.any { line -> line.contains("exit code 0") } }
        assertTrue(logs.toString(), logs.any { it.contains("echo hi") })
        vm.stopStreaming()
        assertEquals("QUEUED", vm.currentJob.value!!.status)
    }
}
