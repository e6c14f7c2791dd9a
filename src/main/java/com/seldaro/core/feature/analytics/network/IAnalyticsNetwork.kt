package com.seldaro.core.feature.analytics.network

/**
 * Both variants take the same request; only the Result path lets callers tell different failures
 * apart.
 */
interface IAnalyticsNetwork {
    /** Async retrieval; returns a typed [Result]. */
    suspend fun retrieveAsync(request: RetrieveAnalyticsRequest): Result<AnalyticsResponse>

    /**
     * Callback variant. Every failure collapses to `null` here; new callers should use
     * [retrieveAsync], which returns the typed [Result] instead.
     */
    @Deprecated("Collapses every failure to null; use retrieveAsync, which returns a typed ApiError")
    suspend fun retrieve(request: RetrieveAnalyticsRequest, onResult: (AnalyticsResponse?) -> Unit)
}
