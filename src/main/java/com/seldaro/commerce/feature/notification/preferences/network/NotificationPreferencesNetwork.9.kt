package com.seldaro.commerce.feature.notification.preferences.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.notification.preferences.network.NotificationChannelListResponse
import com.seldaro.core.feature.notification.preferences.network.RetrieveNotificationChannelsRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class NotificationPreferencesNetwork : INotificationPreferencesNetwork {

    companion object {
        /**
         * Resolves the Koin registration and throws if none exists.
         */
        fun shared(): NotificationPreferencesNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    /**
     * Retrieves the supported notification channels for a business.
     * Every failure is mapped to an ApiError wrapped in a failed Result.
     */
    override suspend fun retrieveChannelsAsync(
        businessId: String,
        type: String
    ): Result<NotificationChannelListResponse> {
        // A new key is generated on every call, so separate calls to this method are never treated
        // as repeats of one another.
        val key = IdempotencyKey.fresh()
        val logTag = "NotificationPreferencesNetwork"
        val action = "retrieveChannels"
        return try {
            val client = seldaroClient
            val endpoint = apiUrl("RETRIEVE_CHANNELS")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(
                    RetrieveNotificationChannelsRequest(
                        businessId = businessId,
                        type = type
                    )
                )
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body too. A failed or over-limit read is returned as is.
            val body = readCappedResponseBody(response, logTag, action)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body, such as 204, is reported as empty_response carrying that
            // status.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // Decoding has its own try so that a malformed 2xx body becomes decode_error with the
            // real status, not the generic network_error below.
            try {
                val decoded = json.decodeFromString(NotificationChannelListResponse.serializer(), body)
                SeldaroLogger.d(logTag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$action timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$action I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            // Any remaining Throwable, including Errors, is reported as network_error.
            SeldaroLogger.e(logTag, "$action failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

}
