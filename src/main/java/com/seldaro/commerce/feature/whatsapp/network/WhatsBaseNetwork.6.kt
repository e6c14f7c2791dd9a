package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesResponse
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
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException

class WhatsBaseNetwork : IWhatsBaseNetwork {

    companion object {
        /**
         * Resolves the instance from Koin, so a binding must be registered before this is called.
         */
        fun shared(): WhatsBaseNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    private val json: Json = AppJson.json

    /**
     * Retrieve WhatsApp templates.
     */
    override suspend fun retrieveTemplatesAsync(
        request: RetrieveWhatsAppTemplatesRequest
    ): Result<RetrieveWhatsAppTemplatesResponse> {

        // Made once per call before the request is built, so calling this method again sends a new
        // key rather than reusing this one.
        val idempotencyKey = IdempotencyKey.fresh()

        val tag = "WhatsBaseNetwork"
        val op = "retrieveTemplates"

        return try {
            val client = seldaroClient

            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "RETRIEVE_TEMPLATES")

            val statement = client.prepareRequest(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            val response = statement.execute()
            val status = response.status.value
            // Read before the status check so error responses also give their body to
            // apiErrorForErrorBody; a failed read returns from the whole method.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            } else {

                // Defensive: blank 2xx body is not a valid success payload.
                if (body.isBlank()) {
                    val reason = "Server returned empty response"
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = reason,
                            status = status
                        )
                    )
                }

                // A 2xx body that fails to parse is reported as a server error that keeps the
                // success status, not as a network failure.
                return try {
                    val parsed = json.decodeFromString(
                        RetrieveWhatsAppTemplatesResponse.serializer(),
                        body
                    )

                    SeldaroLogger.d(tag, "$op: success")

                    Result.success(parsed)
                } catch (e: CancellationException) {
                    // Same as the outer handler: cancellation during decoding must not be turned
                    // into decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        tag,
                        "$op: 2xx body failed to decode: ${e.message}",
                        e
                    )
                    val reason = "Response could not be decoded: ${e.message}"
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = reason,
                            status = status
                        )
                    )
                }
            }


        } catch (e: CancellationException) {
            // Rethrown ahead of the broader catches so coroutine cancellation propagates instead
            // of becoming a Result.failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException catch: Ktor's timeout exception is an IOException
            // and would otherwise be reported as network_error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network I/O error"
                )
            )
        } catch (e: Throwable) {
            // Anything not matched above, including Errors, is still returned as network_error
            // rather than thrown.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network request failed"
                )
            )
        }
    }
}
