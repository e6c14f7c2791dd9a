package com.seldaro.core.feature.transaction.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class TransactionNetwork(
    private val jwtTokenProvider: JwtTokenProvider,
    private val client: HttpClient,
) : BaseNetwork(jwtTokenProvider), ITransactionNetwork {
    private val tag = "TransactionNetwork"
    override suspend fun getByClientRefAsync(clientRef: String): Result<TransactionPayload> {
        val action = "getByClientRef"
        return runCatchingNetwork(tag, action) {
            val endPoint = cfg().getRestApiEndPointFor(
                SeldaroConfig.TRANSACTION_ENDPOINT_URL,
                SeldaroConfig.GET_BY_CLIENT_REF_ENDPOINT_URL,
            )
            val response = client.submitForm(
                url = endPoint,
                formParameters = parameters {
                    // Surrounding whitespace is dropped, so " ab " and "ab" look up the same
                    // transaction.
                    append("clientRef", clientRef.trim())
                    commonAppNetworkParameterList()
                },
            )
            response.parseResponseAs(getDecoder())
        }
    }
    override suspend fun updateAsync(request: UpdateTransactionRequest): Result<UpdateTransactionResponse> {
        val action = "update"
        // One key per call, made before the request. Calling updateAsync again sends a new key, so
        // the server cannot link the two calls as the same update.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val result: Result<UpdateTransactionResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/transaction",
                "/update",
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed or over-limit body read is returned as it is, before the status is checked.
            val bodyResult = readCappedResponseBody(response, tag, action)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // The status is checked before the body is tested for blankness, so a non-2xx
                // reply with an empty body still maps through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = decoder.decodeFromString(UpdateTransactionResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$action: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A blank envelope message is reported as no message.
        return result.failOnErrorEnvelope(tag, action, { it.status }) {
            it.message.takeIf { message -> message.isNotBlank() }
        }
    }

    companion object {
        fun shared(): TransactionNetwork {
            // Naming SeldaroKoin initializes that object before the global Koin lookup below.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }
}
