package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class BudgetNetwork internal constructor(
    private val client: HttpClient,
    private val json: Json,
) {

    public companion object {
        /**
         * Needs a BudgetNetwork registered in Koin.
         */
        public fun shared(): BudgetNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Sends a create request for a budget item and maps the response, or any failure,
     * into a [Result].
     */
    public suspend fun createItemAsync(
        request: CreateBudgetItemRequest,
    ): Result<BudgetItemResponse> {
        // One key per call, made before the try, so it is the same for the whole request; each new
        // call to createItemAsync sends a fresh key.
        val idempotencyKey = IdempotencyKey.fresh()
        // The run block lets each early return@run still go through failOnErrorEnvelope below.
        val result: Result<BudgetItemResponse> = run {
            try {
                val endpoint = SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/gathering/budget-item", "/create")

                val resp = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = resp.status.value
                // The body is read before the status check so an error response can be mapped from
                // its body; a failed read is returned unchanged.
                val body = readCappedResponseBody(resp, "BudgetNetwork", "createItem")
                    .getOrElse { return@run Result.failure(it) }

                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("BudgetNetwork", "createItem: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // A 2xx with a blank body is a Server error that keeps the HTTP status.
                if (body.isBlank()) {
                    SeldaroLogger.e("BudgetNetwork", "createItem: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    val decoded = json.decodeFromString<BudgetItemResponse>(body)
                    SeldaroLogger.d("BudgetNetwork", "createItem: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("BudgetNetwork", "createItem: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, "BudgetNetwork", "createItem"))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e("BudgetNetwork", "createItem timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e("BudgetNetwork", "createItem I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e("BudgetNetwork", "createItem failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        // Status and message come from the decoded item; a blank message is passed as null.
        return result.failOnErrorEnvelope(
            "BudgetNetwork",
            "createItem",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }

}
