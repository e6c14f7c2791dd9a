package com.seldaro.core.feature.catalog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.catalog.model.Catalog
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.unwrapEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class CatalogNetwork(
    private val client: HttpClient,
) : BaseNetwork(), ICatalogNetwork {

    companion object {
        fun shared(): CatalogNetwork = KoinPlatform.getKoin().get<CatalogNetwork>()
    }

    // Posts the retrieve request to the catalog endpoint, decodes the reply and maps
    // every failure to an ApiError.
    override suspend fun retrieveAsync(request: RetrieveCatalogRequest): Result<List<Catalog>> {
        // One key per call, so each retrieveAsync call sends a different Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "CatalogNetwork"
        val label = "retrieve"
        val result: Result<RetrieveCatalogResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "RETRIEVE")
            val httpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            readCappedResponseBody(httpResponse, tag, label).fold(
                onSuccess = { body ->
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$label: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$label: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<RetrieveCatalogResponse>(body)
                            SeldaroLogger.d(tag, "$label: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$label: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown before the broader catches below, which would otherwise turn cancellation
            // into a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, label))
        } catch (e: HttpRequestTimeoutException) {
            // HttpRequestTimeoutException is an IOException in Ktor, so this catch has to stay
            // above the IOException one or timeouts would be reported as network errors.
            SeldaroLogger.e(tag, "$label timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$label I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything not matched above becomes a network_error.
            SeldaroLogger.e(tag, "$label failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Failures from every branch above are also handed to unwrapEnvelope.
        return unwrapEnvelope(
            result,
            "CatalogNetwork", "retrieve",
            { it.envelope }, { it.message }, { it.payload },
        )
    }

}
