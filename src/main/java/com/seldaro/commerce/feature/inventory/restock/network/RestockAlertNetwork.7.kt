package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertRequest
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {
    /**
     * Deletes a restock alert and maps the HTTP outcome (success, error body,
     * timeout, I/O or other failure) to a [Result].
     */
    override suspend fun deleteAsync(
        request: DeleteRestockAlertRequest,
    ): Result<DeleteRestockAlertResponse> {
        val tag = "RestockAlertNetwork"
        val action = "delete"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = AppJson.json
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "delete")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpCode = response.status.value
            // The body is read before the status check so that error bodies can also be mapped. If
            // the capped read fails, that failure is returned as is.
            val body = readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }
            // A blank 2xx body is reported as "empty_response" rather than being passed to the
            // decoder as a "decode_error".
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode,
                    ),
                )
            }

            try {
                val decoded = json.decodeFromString(DeleteRestockAlertResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (jsonEx: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${jsonEx.message}", jsonEx)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${jsonEx.message}",
                        httpCode = httpCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch, or cancellation would turn into a Network
            // failure.
            throw e
        } catch (responseEx: ResponseException) {
            Result.failure(apiErrorForResponseException(responseEx, tag, action))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(cause = timeout, message = timeout.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(code = "network_error", message = io.message ?: "Network I/O error", cause = io),
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t),
            )
        }
    }

    companion object {
        /**
         * Resolves the instance from Koin on every call.
         */
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()
    }
}
