package com.seldaro.core.feature.document.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient

/**
 * The client defaults to the shared seldaroClient; tests or callers can pass a different
 * HttpClient.
 */
class DocumentNetwork(private val client: HttpClient = seldaroClient) : BaseNetwork() {

    companion object {
        private const val TAG = "DocumentNetwork"
    }

    /**
     * These callback wrappers only forward to the matching Async call. They suspend until it
     * finishes, then invoke onResult exactly once on the caller's coroutine.
     */
    @Deprecated("Use createConfigAsync", ReplaceWith("createConfigAsync(request)"))
    suspend fun createConfig(
        request: CreateDocumentConfigRequest,
        onResult: (DocumentConfigResponse?) -> Unit
    ) {
        val result = createConfigAsync(request)
        // getOrNull makes a failure indistinguishable from an empty answer: the callback gets null
        // and the error detail is dropped. Callers that need the cause must use the Async form.
        onResult(result.getOrNull())
    }

    @Deprecated("Use updateConfigAsync", ReplaceWith("updateConfigAsync(request)"))
    suspend fun updateConfig(
        request: UpdateDocumentConfigRequest,
        onResult: (DocumentConfigResponse?) -> Unit
    ) {
        val result = updateConfigAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use retrieveConfigAsync", ReplaceWith("retrieveConfigAsync(request)"))
    suspend fun retrieveConfig(
        request: RetrieveDocumentConfigRequest,
        onResult: (DocumentConfigListResponse?) -> Unit
    ) {
        val result = retrieveConfigAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use deleteConfigAsync", ReplaceWith("deleteConfigAsync(request)"))
    suspend fun deleteConfig(
        request: DeleteDocumentConfigRequest,
        onResult: (DocumentConfigResponse?) -> Unit
    ) {
        val result = deleteConfigAsync(request)
        onResult(result.getOrNull())
    }

    // ============= DOCUMENT TEMPLATE APIs =============

    @Deprecated("Use createTemplateAsync", ReplaceWith("createTemplateAsync(request)"))
    suspend fun createTemplate(
        request: CreateDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        val result = createTemplateAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use updateTemplateAsync", ReplaceWith("updateTemplateAsync(request)"))
    suspend fun updateTemplate(
        request: UpdateDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        val result = updateTemplateAsync(request)
        onResult(result.getOrNull())
    }

    /**
     * This fetches a single template; use retrieveAllTemplates for the list response.
     */
    @Deprecated("Use retrieveTemplateAsync", ReplaceWith("retrieveTemplateAsync(request)"))
    suspend fun retrieveTemplate(
        request: RetrieveDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        val result = retrieveTemplateAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use retrieveAllTemplatesAsync", ReplaceWith("retrieveAllTemplatesAsync(request)"))
    suspend fun retrieveAllTemplates(
        request: RetrieveAllDocumentTemplatesRequest,
        onResult: (DocumentTemplateListResponse?) -> Unit
    ) {
        val result = retrieveAllTemplatesAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use deleteTemplateAsync", ReplaceWith("deleteTemplateAsync(request)"))
    suspend fun deleteTemplate(
        request: DeleteDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        val result = deleteTemplateAsync(request)
        onResult(result.getOrNull())
    }
}
