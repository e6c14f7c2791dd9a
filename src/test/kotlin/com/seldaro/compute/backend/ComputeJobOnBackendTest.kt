package com.seldaro.compute.backend

import com.seldaro.ai.ui.shell.signedInUserWithWorkspace
import com.seldaro.ai.ui.shell.startShellGraph
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.compute.feature.node.model.ListComputeNodesRequest
import com.seldaro.compute.feature.node.model.RotateNodeKeyRequest
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.storage.store.UserDefaults
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Compute jobs through the SDK as the app starts it (its graph loads the compute module), on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ComputeJobOnBackendTest {
    /**
     * The property and the settings are set before startShellGraph builds the graph, and signing
     * in follows once the graph exists.
     */
    @Before
    fun start() {
        System.setProperty("seldaro.backend.jobStepMs", "1000") // room to cancel a job while it is queued
        UserDefaults.setSettingsForTesting(PropertiesSettings(Properties())) // a fresh install's settings, not an earlier run's
        startShellGraph()
        signedInUserWithWorkspace("cy@example.com")
    }

    /**
     * Submits an echo job with one argument and returns the id of the job that then becomes
     * current; the previous current id is recorded first so the wait skips a job left current by
     * an earlier submission.
     */
    private fun submit(vm: ComputeJobViewModel): String {
        val before = vm.currentJob.value?.jobId
        assertTrue(awaitCallback { vm.submitJob(SubmitComputeJobRequest(jobType = "SHELL", command = "echo", arguments = listOf("hi")), it) })
        return vm.currentJob.awaitValue { it != null && it.jobId != before }!!.jobId
    }

    @Test
    fun submittedJobKeepsItsArgumentsAndStreamsItsLogUntilItEnds() {
        val vm: ComputeJobViewModel = SeldaroKoin.get()
        val jobId = submit(vm)
        assertEquals(listOf("hi") to "SHELL", vm.currentJob.value!!.let { it.args to it.type })
        vm.streamLogs(jobId)
        // Waits up to thirty seconds for the exit-code line that ends the run; the echoed command
        // must be among the collected lines, and the whole log serves as the failure message.
        val logs = vm.liveLogs.awaitValue { it.any { line -> line.contains("exit code 0") } }
        assertTrue(logs.toString(), logs.any { it.contains("echo hi") })
        // Stops the log stream so it does not keep running after the test.
        vm.stopStreaming()
    }

    @Test
    fun cancelledJobIsRetriedUnderItsIdAndEachAttemptIsAnExecution() {
        val vm: ComputeJobViewModel = SeldaroKoin.get()
        val jobId = submit(vm)
        assertTrue(awaitCallback { vm.cancelJob(CancelComputeJobRequest(jobId), it) })
        vm.currentJob.awaitValue { it?.status == "CANCELLED" }
        assertTrue(awaitCallback { vm.retryJob(RetryComputeJobRequest(jobId), it) })
        // The retry keeps the same job id and sets retryCount to 1.
        assertEquals(jobId to 1, vm.currentJob.awaitValue { it?.status == "QUEUED" }!!.let { it.jobId to it.retryCount })
        // allJobs must end with exactly one QUEUED entry for this id and no CANCELLED copy, so the
        // retry replaces the job in the list instead of adding a second row.
        assertEquals(listOf("QUEUED"), vm.allJobs.awaitValue { jobs -> jobs.none { it.jobId == jobId && it.status == "CANCELLED" } }.filter { it.jobId == jobId }.map { it.status })

        vm.streamLogs(jobId)
        vm.liveLogs.awaitValue { it.any { line -> line.contains("exit code 0") } }
        val executions: ComputeExecutionViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { executions.listByJob(ListExecutionsByJobRequest(jobId), it) })
        // There is only one execution because the first attempt was cancelled before it ran; the
        // retry runs as attempt 2 and exits with 0.
        val run = executions.executionsForJob.awaitValue { it.isNotEmpty() }.single()
        assertEquals(listOf(2, 0), listOf(run.attemptNumber, run.exitCode))
        assertTrue(awaitCallback { executions.listByNode(ListExecutionsByNodeRequest(run.nodeId), it) })
        assertTrue(executions.executionsForNode.awaitValue { it.isNotEmpty() }.any { it.jobId == jobId })
        // An unknown job id makes listByJob report false.
        assertFalse(awaitCallback { executions.listByJob(ListExecutionsByJobRequest("no-such-job"), it) })
        vm.stopStreaming()
    }

    @Test
    fun apiKeysAreCreatedListedByNameAndRevokedOnlyWhenKnown() {
        val vm: ComputeApiKeyViewModel = SeldaroKoin.get()
        // createKey hands back the raw key, which must be non-blank.
        assertTrue(awaitCallback<String?> { vm.createKey(CreateApiKeyRequest(name = "ci"), it) }!!.isNotBlank())
        assertTrue(awaitCallback { vm.listKeys(ListApiKeysRequest(), it) })
        val key = vm.allKeys.awaitValue { it.isNotEmpty() }.single()
        assertEquals("ci", key.nameLabel)
        assertFalse(awaitCallback { vm.revokeKey(RevokeApiKeyRequest(""), it) })
        assertFalse(awaitCallback { vm.revokeKey(RevokeApiKeyRequest("no-such-key"), it) })
        assertTrue(awaitCallback { vm.revokeKey(RevokeApiKeyRequest(key.keyId), it) })
        assertTrue(vm.allKeys.awaitValue { it.single().isRevoked }.single().isRevoked)
    }

    @Test
    fun aListedNodeGetsANewKeyAndAnUnknownOneIsRefused() {
        val vm: ComputeNodeViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listNodes(ListComputeNodesRequest(), it) })
        val node = vm.allNodes.awaitValue { it.isNotEmpty() }.first()
        assertTrue(awaitCallback { vm.rotateKey(RotateNodeKeyRequest(node.nodeId), it) })
        // A successful rotation publishes the new key on lastGeneratedApiKey.
        vm.lastGeneratedApiKey.awaitValue { it != null }
        assertFalse(awaitCallback { vm.rotateKey(RotateNodeKeyRequest("no-such-node"), it) })
    }

    @Test
    fun aTemplateMovesThroughReviewIntoTheMarketplace() {
        val vm: ComputeTemplateViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.createTemplate(CreateComputeTemplateRequest(name = "Lint", category = "agent", commandTemplate = "lint"), it) })
        val created = vm.currentTemplate.awaitValue { it?.name == "Lint" }!!
        // A new template starts in draft and must be submitted and then approved before the agent
        // marketplace listing shows it.
        assertEquals("draft", created.reviewStatus)
        assertTrue(awaitCallback { vm.submitForReview(SubmitTemplateForReviewRequest(created.templateId), it) })
        vm.currentTemplate.awaitValue { it?.reviewStatus == "submitted" }
        assertTrue(awaitCallback { vm.reviewTemplate(ReviewComputeTemplateRequest(created.templateId, approve = true), it) })
        vm.currentTemplate.awaitValue { it?.reviewStatus == "approved" }
        assertTrue(awaitCallback { vm.listMarketplaceTemplates(ListMarketplaceComputeTemplatesRequest(kind = "agent"), it) })
        // The marketplace for kind agent lists exactly the approved template.
        assertEquals(listOf(created.templateId), vm.marketplaceTemplates.awaitValue { it.isNotEmpty() }.map { it.templateId })
    }
}
