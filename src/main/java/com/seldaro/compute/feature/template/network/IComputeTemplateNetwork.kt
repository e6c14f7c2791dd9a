/*
 * Declares a suspend-based contract for the template lifecycle, from authoring and review through
 * marketplace listing and installation to submitting work from a template. Each method takes a
 * single request object and hands its outcome to an onResult callback rather than returning it.
 * Every callback parameter is nullable, so callers must handle a null response.
 */
package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest

interface IComputeTemplateNetwork {
    /**
     * Create, retrieve, submit-for-review, review and install all answer with the same
     * single-template response type, so one handler can serve any of them.
     */
    suspend fun createTemplate(request: CreateComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    suspend fun listTemplates(request: ListComputeTemplatesRequest, onResult: (ListComputeTemplatesResponse?) -> Unit)
    suspend fun retrieveTemplate(request: RetrieveComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    suspend fun submitForReview(request: SubmitTemplateForReviewRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    suspend fun reviewTemplate(request: ReviewComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    /**
     * Uses the same list response type as listTemplates; the two differ only in their request
     * type.
     */
    suspend fun listMarketplaceTemplates(request: ListMarketplaceComputeTemplatesRequest, onResult: (ListComputeTemplatesResponse?) -> Unit)
    suspend fun installTemplate(request: InstallComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit)
    /**
     * This is the only operation whose callback carries its own response type rather than a
     * template or a template list.
     */
    suspend fun submitFromTemplate(request: SubmitFromTemplateRequest, onResult: (SubmitFromTemplateResponse?) -> Unit)
}
