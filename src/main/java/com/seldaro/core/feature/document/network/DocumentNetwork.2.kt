package com.seldaro.core.feature.document.network

import com.seldaro.core.network.rest.BaseNetwork

// The deprecated callback variants delegate to the async functions and pass null to the
// callback when the call fails.
class DocumentNetwork : BaseNetwork() {

    /**
     * The IDE replacement drops the onResult argument, so migrated callers must handle the
     * returned value themselves rather than receive it in a callback.
     */
    @Deprecated(
        message = "Use generateAsync",
        replaceWith = ReplaceWith("generateAsync(request)"),
    )
    suspend fun generate(
        request: GenerateDocumentRequest,
        onResult: (GeneratedDocumentResponse?) -> Unit,
    ) {
        // onResult runs exactly once, in the calling coroutine after the request finishes. The
        // failure cause is discarded, so callers only see null.
        onResult(generateAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use retrieveGeneratedAsync",
        replaceWith = ReplaceWith("retrieveGeneratedAsync(request)"),
    )
    suspend fun retrieveGenerated(
        request: RetrieveGeneratedDocumentRequest,
        onResult: (GeneratedDocumentResponse?) -> Unit,
    ) {
        onResult(retrieveGeneratedAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use retrieveAllGeneratedAsync",
        replaceWith = ReplaceWith("retrieveAllGeneratedAsync(request)"),
    )
    suspend fun retrieveAllGenerated(
        request: RetrieveAllGeneratedDocumentsRequest,
        onResult: (GeneratedDocumentListResponse?) -> Unit,
    ) {
        onResult(retrieveAllGeneratedAsync(request).getOrNull())
    }

}
