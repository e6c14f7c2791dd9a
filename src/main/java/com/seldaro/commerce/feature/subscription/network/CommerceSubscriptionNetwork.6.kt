package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Subscription network client: the plan creation call builds the request,
 * runs it and maps each outcome to a Result.
 */
public class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    public companion object {
        public fun shared(): CommerceSubscriptionNetwork {
            // Ensures the SeldaroKoin object is loaded before resolving.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }

    private val json = AppJson.json

    public override suspend fun createPlanAsync(request: CreatePlanRequest): Result<PlanResponse> {
        val tag = "CommerceSubscriptionNetwork"
        val op = "createPlan"
        // Created before the try so every request built by this call carries one key; a caller
        // that retries by calling again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val httpClient = getSeldaroClient()
            val httpMethod = HttpMethod.Post
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")

            val requestBuilder = HttpRequestBuilder()
            requestBuilder.method = httpMethod
            requestBuilder.url(url)

            // Apply content type
            val contentType = ContentType.Application.Json
            requestBuilder.contentType(contentType)

            // Idempotency key, fresh for each call.
            requestBuilder.header("Idempotency-Key", idempotencyKey)

            // Apply body. setBody passes OutgoingContent (e.g. MultiPartFormDataContent)
            // through without a bodyType, so ContentNegotiation does not treat it as JSON.
            requestBuilder.setBody(request)

            requestBuilder.method = httpMethod

            // Execute request
            val statement = HttpStatement(requestBuilder, httpClient)
            val response: HttpResponse = statement.execute()
            val httpStatus = response.status.value

            when {
                response.status.isSuccess() -> {
                    // Both the success and error branches read the body through the capped reader.
                    val readResult = response.readCappedResponseBody(tag, op)
                    // A failed read is returned as it is, without wrapping or logging here.
                    readResult.exceptionOrNull()?.let {
                        return Result.failure(it)
                    }
                    val bodyText = readResult.getOrThrow()
                    // A whitespace-only body counts as empty and gets empty_response, not
                    // decode_error.
                    if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                errorCode = "empty_response",
                                message = "Server returned empty response",
                                statusCode = httpStatus
                            )
                        )
                    }
                    try {
                        val value: PlanResponse = json.decodeFromString(PlanResponse.serializer(), bodyText)
                        SeldaroLogger.d(tag, "$op: success")
                        return Result.success(value)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        // Distinct from the empty-body case: a body came back but
                        // would not decode. error_code "decode_error".
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(
                                errorCode = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = httpStatus
                            )
                        )
                    }
                }
                else -> {
                    // getOrElse returns the read failure from the whole function, so the HTTP
                    // error log below is skipped.
                    val errorText = response.readCappedResponseBody(tag, op)
                        .getOrElse { return Result.failure(it) }
                    SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                    // The capped body text and the status are mapped to an ApiError by the shared
                    // helper.
                    return Result.failure(apiErrorForErrorBody(httpStatus, errorText))
                }
            }
        // rethrow cancellation — never map the coroutine lifecycle signal into a Result
        }
        catch (ce: CancellationException) {
            // Kept first; the Throwable catch at the end would otherwise swallow cancellation.
            throw ce
        }
        // Map a ResponseException to an ApiError through the shared helper.
        catch (e: ResponseException) {
            // Non-2xx responses normally reach the else branch above; this catch applies when the
            // client throws on them instead.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        }
        catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException catch so a timeout is reported as ApiError.Timeout.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        }
        // Connect and other I/O failures; the catch-all below still turns any other
        // failure into ApiError.Network("network_error") instead of a raw throw.
        catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        }
        catch (e: Throwable) {
            // Catches Errors as well as Exceptions, so every non-cancellation failure comes back
            // as a failed Result.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}
