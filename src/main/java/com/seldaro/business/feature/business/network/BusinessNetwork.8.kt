package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.FindBusinessRequest
import com.seldaro.core.feature.business.business.network.FindBusinessResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

actual class BusinessNetwork actual constructor() : BaseNetwork(), IBusinessNetwork {

    companion object {
        actual fun shared(): BusinessNetwork = SeldaroKoin.get<BusinessNetwork>()
    }

    private val client: HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json(getDecoder()) }
        install(Auth) {
            bearer {
                loadTokens {
                    val token = getAccessToken()
                    // With no access token the provider returns null, so the request goes out
                    // without an Authorization header. No refresh token is supplied.
                    if (token == null) null else BearerTokens(token, null)
                }
            }
        }
    }

    /**
     * Posts a find-business request and maps the reply, or any failure, to a [Result].
     */
    actual suspend fun findBusinessAsync(
        request: FindBusinessRequest,
    ): Result<FindBusinessResponse> {
        val json = getDecoder()
        val op = "findBusiness"
        val tag = "BusinessNetwork"
        return try {
            val response =
                client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "FIND_BUSINESS")) {
                    contentType(ContentType.Application.Json)
                    // A fresh key for each request.
                    header("Idempotency-Key", IdempotencyKey.fresh())
                    setBody(request)
                }
            val status = response.status.value
            // Size-capped body read.
            val bodyText = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // Non-2xx replies never reach decoding; the raw body goes to the error mapper.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }

            // A blank 2xx body gets its own error code, keeping the status, instead of failing
            // inside the decoder.
            if (bodyText.isBlank()) {
                val error = ApiError.Server(
                    code = "empty_response",
                    message = "Server returned empty response",
                    statusCode = status,
                )
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(error)
            }

            try {
                val decoded = json.decodeFromString<FindBusinessResponse>(bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (decodeError: CancellationException) {
                throw decodeError
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                val error = ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${decodeError.message}",
                    statusCode = status,
                )
                Result.failure(error)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (exception: ResponseException) {
            Result.failure(exception.apiErrorForResponseException(tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioError: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioError.message}", ioError)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioError.message ?: "Network I/O error",
                    cause = ioError,
                )
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${error.message}", error)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error,
                )
            )
        }
    }

}
