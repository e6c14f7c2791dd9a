package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Network access for restock alerts. Sends requests and turns the outcome
 * into a Result.
 */
public class RestockAlertNetwork :
    BaseNetwork(),
    IRestockAlertNetwork {

    public companion object {
        /** Returns the instance registered in the Koin root scope. */
        public fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Sends the update request for this resource.
     *
     * @param request the typed body to send in the request.
     * @return the typed response or a typed [ApiError]; only rethrows cancellation.
     */
    override suspend fun updateAsync(
        request: UpdateRestockAlertRequest,
    ): Result<UpdateRestockAlertResponse> {
        val action = "update"
        val tag = "RestockAlertNetwork"
        // A new key on every call, so the server treats each call as a separate update.
        val key = IdempotencyKey.fresh()

        val json = AppJson.json
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "update")
            val response: HttpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read is returned as is.
            val body = response.readCappedResponseBody(tag, action).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body is reported as empty_response rather
            // than passed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<UpdateRestockAlertResponse>(body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate; without this the generic Exception catch
                // below would turn it into a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Caught before the Throwable catch so cancellation is never wrapped as a network
            // error.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(details = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(
                ApiError.Network("network_error", t.message ?: "Network request failed", t)
            )
        }
    }
}
