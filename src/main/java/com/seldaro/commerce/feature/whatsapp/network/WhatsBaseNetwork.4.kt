package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigResponse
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class WhatsBaseNetwork : IWhatsBaseNetwork {

    private val json: Json = AppJson.json

    companion object {
        fun shared(): WhatsBaseNetwork = KoinPlatform.getKoin().get()
    }

    suspend fun retrieveConfigAsync(
        request: RetrieveWhatsAppConfigRequest,
    ): Result<RetrieveWhatsAppConfigResponse> {
        val tag = "WhatsBaseNetwork"
        val op = "retrieveConfig"
        val endpoint = "/api/whatsapp/"
        val operation = "RETRIEVE_CONFIG"
        // One key per call: the single POST carries it, and calling again generates a new key
        // rather than reusing this one.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor(endpoint, operation))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content. A failed read returns that failure directly from the inline getOrElse.
            val body = response.readCappedResponseBody(tag, op)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A blank 2xx body is reported as "empty_response" instead of being passed to the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = status,
                    ),
                )
            }

            // Decoding has its own try so its failures keep the HTTP status rather than reaching
            // the outer catch-all as network errors.
            return try {
                val decoded = json.decodeFromString(RetrieveWhatsAppConfigResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown before the generic catch so coroutine cancellation propagates instead
                // of becoming a failed Result.
                throw ce
            } catch (t: Exception) {
                // Transport succeeded, but the server's 2xx body didn't match
                // the SDK model. This is a protocol/decode failure with the
                // server's own status code, not a transport failure.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpStatus = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancellation is never reported as a network error.
            throw ce
        } catch (e: ResponseException) {
            // Map a thrown response exception to the matching API error.
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (te: HttpRequestTimeoutException) {
            // This catch must stay before the IOException one: Ktor's timeout exception is an
            // IOException, so reversing them would report timeouts as network errors.
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(
                ApiError.Timeout(
                    message = te.message ?: "Request timed out",
                    cause = te,
                ),
            )
        } catch (ioe: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioe.message}", ioe)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioe.message ?: "Network I/O error",
                    cause = ioe,
                ),
            )
        } catch (t: Throwable) {
            // Anything not matched above, including non-Exception throwables, is reported as a
            // network error.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

}
