/*
 * Models the failures a provider call can raise as one sealed exception type, so callers can match
 * every case with when; some cases carry a message, status code or body.
 */
package com.seldaro.ai.ai

sealed class ProviderError : Exception() {
    data object NotAvailable : ProviderError()
    data class AuthError(override val message: String) : ProviderError()
    data class RateLimitError(override val message: String = "Rate limit exceeded") : ProviderError()
    data class NetworkError(override val message: String = "Network error") : ProviderError()
    data object InvalidResponseFormat : ProviderError()
    /**
     * Does not override message, so its message stays null from Exception(); read statusCode and
     * body instead.
     */
    data class BadResponse(val statusCode: Int, val body: String = "") : ProviderError()
    data class ContentPolicyError(override val message: String) : ProviderError()
    data object MissingApiKey : ProviderError()
}
