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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Catalog network client. The update call sends the request, reads and decodes the reply,
 * and turns each failure into an error result before handing the outcome to the envelope
 * unwrapper.
 */
class CatalogNetwork(private val client: HttpClient) : BaseNetwork(client), ICatalogNetwork {
    companion object {
        fun shared(): CatalogNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun updateAsync(request: UpdateCatalogRequest): Result<Catalog> {
        val owner = "CatalogNetwork"
        val operation = "update"
        // One key per call, so everything this call sends carries the same key, while every new
        // call to updateAsync gets a different one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<CatalogResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/catalog/", "UPDATE")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, owner, operation)
            val failure = bodyResult.exceptionOrNull()
            // A failure while reading the capped body is passed on unchanged, before the status is
            // looked at.
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                // The body is read first so a non-2xx reply can be turned into an error from its
                // own content.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(owner, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(owner, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(CatalogResponse.serializer(), body)
                        SeldaroLogger.d(owner, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(owner, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, owner, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(owner, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(owner, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(owner, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Failures pass through the unwrapper too.
        return result.unwrapEnvelope(
            "CatalogNetwork",
            "update",
            { it.status },
            { it.message },
            { it.payload },
        )
    }
}
