package com.seldaro.commerce.feature.setup.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Setup network implementation.
 *
 * Calls the setup sync API endpoint directly using the shared rest client.
 */
class SetupNetwork : ISetupNetwork {

    companion object {
        private const val TAG = "SetupNetwork"

        /** Shared singleton instance. */
        fun shared(): SetupNetwork = SeldaroKoin.get()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later syncs.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
                SeldaroScope.loggingExceptionHandler(TAG)
    )

    // ISetupNetwork Implementation

    override fun syncSetup(onResult: (Boolean) -> Unit) {
        // syncSetupAsync catches everything except cancellation, so onResult is called exactly
        // once unless the scope is cancelled.
        scope.launch {
            val result = syncSetupAsync()
            // Any failure becomes false, so callers cannot tell HTTP, blank-body and thrown errors
            // apart. The callback runs on Dispatchers.Default, not on the caller's thread.
            onResult(result.getOrDefault(false))
        }
    }

    // Coroutine Implementation

    /**
     * Perform setup sync asynchronously.
     *
     * POST /api/setup/sync  (body: {})
     * The response body is only checked for being non-blank — no fields are read.
     */
    suspend fun syncSetupAsync(): Result<Boolean> {
        return try {
            // A new key on each call, so two separate syncSetup calls are never treated as the
            // same request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("sync")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody("{}")
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "syncSetup: HTTP ${response.status.value}")
                return Result.failure(
                    ApiError.Server("sync_failed", "Setup sync failed (HTTP ${response.status.value})", response.status.value)
                )
            }

            // Require a non-blank body — payload content is not used
            val bodyText = response.bodyAsText()
            // A 2xx reply with an empty or whitespace-only body still counts as failure.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "syncSetup: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", response.status.value)
                )
            }

            SeldaroLogger.d(TAG, "syncSetup: success")
            Result.success(true)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the coroutine stops as cancelled instead of reporting it as
            // an ordinary sync failure.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "syncSetup failed: ${e.message}", e)
            Result.failure(e)
        }
    }

    // Private Helpers

    /**
     * Build full URL using [SeldaroConfig.getRestApiEndPointFor].
     *
     * @param pathSuffix Suffix appended after the "/api/setup/" base path
     * @return Full URL string
     */
    private fun url(pathSuffix: String): String {
        // url("sync") yields the /api/setup/sync endpoint.
        return SeldaroConfig.shared().getRestApiEndPointFor("/api/setup/", pathSuffix)
    }
}
