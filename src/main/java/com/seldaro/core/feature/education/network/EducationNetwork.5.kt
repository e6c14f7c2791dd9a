package com.seldaro.core.feature.education.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

internal class EducationNetwork(private val client: HttpClient) : BaseNetwork(), IEducationNetwork {

    companion object {
        /**
         * Resolves the instance from Koin, so it must be registered there before this is called.
         */
        fun shared(): EducationNetwork = KoinPlatform.getKoin().get<EducationNetwork>()
    }

    override suspend fun getClassInfoAsync(request: ClassRequest?): Result<ClassInfoResponse> {
        // One fresh key per call, sent with the single POST below; a new call never reuses an
        // earlier key.
        val idem = IdempotencyKey.fresh()
        val json = decoder
        val op = "getClassInfo"
        val tag = "EducationNetwork"
        val apiResult: Result<ClassInfoResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(controller = "/api/class/", action = "info")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(tag, op)
            val raw = body.getOrNull()
            if (raw == null) {
                // Reading the body failed; pass its error through unchanged
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                // The status is checked before blankness, so an error response with an empty body
                // still maps by its HTTP code.
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    )
                )
            } else {
                try {
                    Result.success(json.decodeFromString(ClassInfoResponse.serializer(), raw).also {
                        SeldaroLogger.d(tag, "$op: success")
                    })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            code,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay above the IOException one: on the JVM the timeout exception is
            // an IOException and would otherwise be reported as a network error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                )
            )
        } catch (e: Throwable) {
            // Last resort: anything not matched above becomes a network_error failure rather than
            // escaping the call.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                )
            )
        }
        // Applied to every outcome, including decoded successes, using the body's status and
        // message fields.
        return apiResult.failOnErrorEnvelope(tag, op, { it.status }, { it.message })
    }

}
