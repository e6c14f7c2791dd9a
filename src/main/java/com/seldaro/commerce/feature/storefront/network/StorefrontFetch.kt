/*
 * Wraps one storefront HTTP call so that every outcome except cancellation ends in the callback:
 * blank bodies, non-success statuses and thrown errors log and report null, and only a successful
 * non-blank body reaches decode.
 */
package com.seldaro.commerce.feature.storefront.network

import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Runs [request], reads the body, and invokes [onResult] with the decoded model or null.
 */
internal suspend fun <T : Any> storefrontFetch(
    request: suspend () -> HttpResponse,
    method: String,
    onResult: (T?) -> Unit,
    decode: (String) -> T?,
) {
    try {
        val response = request()
        val raw = response.bodyAsText()
        // Blank is checked before status, so an empty error response is logged as blank rather
        // than with its HTTP code.
        if (raw.isBlank()) {
            SeldaroLogger.e("StorefrontNetwork", "$method: blank response")
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("StorefrontNetwork", "$method: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        SeldaroLogger.d("StorefrontNetwork", "$method: success")
        onResult(decode(raw))
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of reporting null; a throwing
        // decode lands here too.
        if (e is CancellationException) throw e
        SeldaroLogger.e("StorefrontNetwork", "$method failed: ${e.message}", e)
        onResult(null)
    }
}
