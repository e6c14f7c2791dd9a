/*
 * Covers ComputeTemplateViewModel for owned and marketplace templates, and the Result-returning
 * calls of ComputeTemplateNetwork, all against a test server keyed by "METHOD path". The template
 * helper emits one template object with a name built from its id, a review status that defaults to
 * draft, and an installCount of 3. That object is reused both inside list arrays and as single
 * payloads. View-model calls report through callbacks and update observable state, which the tests
 * read with awaitValue.
 */
package com.seldaro.compute.feature.template

import com.seldaro.compute.ComputeTestServer
import com.seldaro.compute.awaitCallback
import com.seldaro.compute.awaitValue
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComputeTemplateViewModelTest {

    private fun template(id: String, review: String = "draft") =
        """{"templateId":"$id","name":"T $id","kind":"agent","payloadJson":"{}","isBuiltin":false,"reviewStatus":"$review","installCount":3}"""

    @Test
    fun listCreateReviewAndSubmitAJobFromATemplate() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/templates/list" -> """{"status":"SUCCESS","payload":[${template("t1")}]}"""
            "POST /api/compute/templates/create" -> """{"status":"SUCCESS","payload":${template("t2")}}"""
            "POST /api/compute/templates/marketplace/review" -> """{"status":"SUCCESS","payload":${template("t2", "approved")}}"""
            "POST /api/compute/templates/submit" -> """{"status":"SUCCESS","payload":{"jobId":"j7"}}"""
            else -> null
        }
    }.use {
        val vm: ComputeTemplateViewModel = SeldaroKoin.get()
        assertTrue(awaitCallback { vm.listTemplates(ListComputeTemplatesRequest(), it) })
        vm.allTemplates.awaitValue { it.size == 1 }
        // The created t2 goes ahead of t1 in allTemplates.
        assertTrue(awaitCallback { vm.createTemplate(CreateComputeTemplateRequest(name = "T t2"), it) })
        assertEquals(listOf("t2", "t1"), vm.allTemplates.awaitValue { it.size == 2 }.map { it.templateId })
        // Reviewing stores the reply's template in currentTemplate, which is where the approved
        // status is read.
        assertTrue(awaitCallback { vm.reviewTemplate(ReviewComputeTemplateRequest("t2", approve = true), it) })
        assertEquals("approved", vm.currentTemplate.awaitValue { it?.reviewStatus == "approved" }?.reviewStatus)
        // submitFromTemplate hands its callback the created job, here j7 from the reply payload.
        assertEquals("j7", awaitCallback<ComputeJob?> { vm.submitFromTemplate(SubmitFromTemplateRequest("t2"), it) }?.jobId)
    }

    @Test
    fun marketplaceListsAndInstallsTemplates() = ComputeTestServer { k, _ ->
        when (k) {
            "POST /api/compute/templates/marketplace/list" -> """{"status":"SUCCESS","payload":[${template("m1", "approved")}]}"""
            "POST /api/compute/templates/marketplace/install" -> """{"status":"SUCCESS","payload":${template("m1", "approved")}}"""
            else -> null
        }
    }.use { server ->
        val vm: ComputeTemplateViewModel = SeldaroKoin.get()
        // The kind filter travels in the request body, as the check on the recorded body further
        // down shows.
        assertTrue(awaitCallback { vm.listMarketplaceTemplates(ListMarketplaceComputeTemplatesRequest(kind = "agent"), it) })
        // installCount decodes as a Long, hence the 3L.
        assertEquals(3L, vm.marketplaceTemplates.awaitValue { it.isNotEmpty() }[0].installCount)
        // Installing returns the template through the callback and also makes it currentTemplate.
        assertEquals("m1", awaitCallback<ComputeTemplate?> { vm.installTemplate(InstallComputeTemplateRequest("m1"), it) }?.templateId)
        assertEquals("m1", vm.currentTemplate.awaitValue { it != null }?.templateId)
        assertTrue(server.bodies["POST /api/compute/templates/marketplace/list"]!!.contains("\"kind\":\"agent\""))
        // The Result variants used by the AI marketplace: a served call decodes, a refused one is an ApiError.
        val network = ComputeTemplateNetwork.shared()
        assertEquals("m1", runBlocking { network.installTemplateAsync(InstallComputeTemplateRequest("m1")) }.getOrThrow().payload?.templateId)
        // No route serves retrieve, so the test server refuses the call and the Result holds an
        // ApiError instead of throwing.
        assertTrue(runBlocking { network.retrieveTemplateAsync(RetrieveComputeTemplateRequest("m1")) }.exceptionOrNull() is ApiError)
    }
}
