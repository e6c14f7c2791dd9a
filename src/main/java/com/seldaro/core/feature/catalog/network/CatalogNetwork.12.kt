package com.seldaro.core.feature.catalog.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.catalog.model.Catalog
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

// This part of CatalogNetwork holds the public lookup by share token and the mapping
// functions used by it and by unshare. Members used here but declared in other parts:
//   private fun publicRouteFor(shareToken: String): String
//   fun publicByTokenStatus(it: PublicCatalogResponse): String
//   fun publicByTokenMessage(it: PublicCatalogResponse): String
class CatalogNetwork(
    private val client: HttpClient
) : BaseNetwork(), ICatalogNetwork {
    companion object {
        /**
         * Resolve the Koin-registered shared instance.
         */
        fun shared(): CatalogNetwork = SeldaroKoin.get<CatalogNetwork>()

        /** Maps [CatalogResponse] to its status field. */
        private fun unshareStatus(it: CatalogResponse): String =
            it.status

        /** Maps [CatalogResponse] to its message field. */
        private fun unshareMessage(it: CatalogResponse): String =
            it.message

        /** Maps [CatalogResponse] to its payload field. */
        private fun unshareCatalog(it: CatalogResponse): Catalog? =
            it.payload

        /** Maps [PublicCatalogResponse] to its payload field. */
        private fun publicByTokenPayload(it: PublicCatalogResponse): PublicCatalog? =
            it.payload
    }

    override suspend fun publicByTokenAsync(shareToken: String): Result<PublicCatalog> {
        val tag = "CatalogNetwork"
        val op = "publicByToken"
        val json = decoder
        val raw: Result<PublicCatalogResponse> = try {
            val response = client.get(publicRouteFor(shareToken))
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            // The body is read before the status check so that non-2xx responses can hand their
            // body to apiErrorForErrorBody; a failed read is passed on unchanged.
            bodyResult.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        // A blank 2xx body becomes an empty_response error instead of reaching the
                        // decoder.
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val parsed = json.decodeFromString<PublicCatalogResponse>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(parsed)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown first so the Throwable catch below never turns cancellation into a failed
            // Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch sits ahead of IOException so that timeouts keep their own
            // ApiError.Timeout type.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything not matched above still becomes a network_error failure, so only
            // cancellation escapes this method as a throw.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Failures and decoded envelopes both go through unwrapEnvelope, which receives the
        // status, message and payload mappers for the envelope.
        return unwrapEnvelope(raw, "CatalogNetwork", "publicByToken", ::publicByTokenStatus, ::publicByTokenMessage, ::publicByTokenPayload)
    }
}
