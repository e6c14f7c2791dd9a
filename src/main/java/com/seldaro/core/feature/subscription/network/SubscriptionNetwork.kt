/*
 * Sends the subscription and subscription-plan REST calls and turns each outcome except coroutine
 * cancellation into a Result. Each suspend method builds a POST to the endpoint from
 * subscriptionRouteFor, attaches a fresh Idempotency-Key and a JSON body, then reads the body
 * through a capped reader. A 2xx reply is decoded into SubscriptionResponse or PlanResponse.
 * Non-2xx replies, blank bodies, decode errors, timeouts and I/O errors are mapped to ApiError
 * failures. The result passes through failOnErrorEnvelope before it is returned, and the
 * deprecated callback methods run the suspend methods on the class's own scope, handing the caller
 * the success value or null.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/** Resolves the REST endpoint for the given subscription API and event. */
fun subscriptionRouteFor(api: String, event: String): String =
    SeldaroConfig.shared().getRestApiEndPointFor(api, event)

/**
 * HTTP client for the Subscription API.
 */
public class SubscriptionNetwork(
    private val client: HttpClient = seldaroClient,
) {
    // Used only to decode 2xx bodies; request bodies go through setBody and whatever serialization
    // the client is configured with.
    private val json: Json = AppJson.json
    // Scope used only by the deprecated callback methods. With SupervisorJob, a failing launch
    // does not cancel the scope, so later callback calls can still start. Work runs on
    // Dispatchers.Default, so callbacks are invoked on a background thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Retrieves the subscription of the given user. */
    public suspend fun retrieveMineAsync(userId: String): Result<SubscriptionResponse> {
        // Generated once per call before the request is built, so each invocation sends its own
        // key; calling the method twice sends two different keys.
        val key = IdempotencyKey.fresh()
        // Operation name used in log messages and passed to the shared error helpers to identify
        // this call.
        val op = "retrieveMine"
        // Every branch inside the try yields a Result instead of throwing, except cancellation, so
        // the single return below sees every outcome.
        val result: Result<SubscriptionResponse> = try {
            val response =
                client.request {
                    method = HttpMethod.Post
                    // Resolved on every call from SeldaroConfig through subscriptionRouteFor; the
                    // RETRIEVE event of the subscription API selects the URL.
                    url(subscriptionRouteFor("/api/subscription/", "RETRIEVE"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    // The user id is wrapped in RetrieveSubscriptionsRequest and sent as the JSON
                    // body of the POST.
                    setBody(RetrieveSubscriptionsRequest(userId))
                }
            // Status is captured before the body is read so the error values built below can carry
            // it, for example httpCode = 500.
            val status = response.status.value
            // The capped reader returns a Result. A failure from it is passed on unchanged rather
            // than wrapped in another ApiError.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val raw = bodyResult.getOrThrow()
                // isSuccess covers 200 to 299. A 201 with a valid body is decoded, while a 400
                // goes to the error-body branch.
                if (response.status.isSuccess()) {
                    // A 2xx with an empty or whitespace-only body, such as a 204, becomes an
                    // empty_response Server error carrying that status instead of a decode
                    // attempt.
                    if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(SubscriptionResponse.serializer(), raw)
                            SeldaroLogger.d(TAG, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Any other decode exception, such as a missing or mistyped field,
                            // becomes a decode_error Server error whose message includes the
                            // parser's text.
                            SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = status,
                                ),
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    // Non-2xx replies keep the raw body so apiErrorForErrorBody can build the
                    // ApiError from both status and body, for example a 404 with its error JSON.
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (err: CancellationException) {
            // Rethrown here as well, because the Throwable clause below would otherwise turn a
            // cancelled call into a network_error failure.
            throw err
        } catch (err: ResponseException) {
            // Ktor throws ResponseException for non-2xx statuses when response validation is
            // enabled on the client; the shared helper converts it to an ApiError.
            Result.failure(err.apiErrorForResponseException(TAG, op))
        } catch (err: HttpRequestTimeoutException) {
            // HttpRequestTimeoutException is an IOException subtype in Ktor on the JVM. This
            // clause has to stay above the IOException one, or timeouts would be reported as
            // network_error.
            SeldaroLogger.e(TAG, "$op timed out: ${err.message}", err)
            Result.failure(ApiError.Timeout(message = err.message ?: "Request timed out", cause = err))
        } catch (err: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${err.message}", err)
            // Connection and socket failures land here. A null exception message falls back to a
            // fixed text.
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network I/O error", cause = err))
        } catch (err: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${err.message}", err)
            // Last resort for anything not matched above, including errors raised while building
            // the request, reported as network_error.
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network request failed", cause = err))
        }
        // Applies failOnErrorEnvelope with selectors for the response's status and message. A
        // blank message is passed as null, so a message of only spaces counts as no message.
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message.ifBlank { null } })
    }

    /** Creates a subscription. */
    public suspend fun createAsync(
        request: CreateSubscriptionRequest?,
    ): Result<SubscriptionResponse> {
        // Same flow as retrieveMineAsync, with the CREATE event and the caller's request object as
        // the body.
        val key = IdempotencyKey.fresh()
        val op = "create"
        val result: Result<SubscriptionResponse> = try {
            val response =
                client.request {
                    method = HttpMethod.Post
                    url(subscriptionRouteFor("/api/subscription/", "CREATE"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val raw = bodyResult.getOrThrow()
                if (response.status.isSuccess()) {
                    if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                        )
                    } else {
                        try {
                            // Decodes into the same SubscriptionResponse type that
                            // retrieveMineAsync returns.
                            val decoded = json.decodeFromString(SubscriptionResponse.serializer(), raw)
                            SeldaroLogger.d(TAG, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = status,
                                ),
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: ResponseException) {
            Result.failure(err.apiErrorForResponseException(TAG, op))
        } catch (err: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${err.message}", err)
            Result.failure(ApiError.Timeout(message = err.message ?: "Request timed out", cause = err))
        } catch (err: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${err.message}", err)
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network I/O error", cause = err))
        } catch (err: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${err.message}", err)
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network request failed", cause = err))
        }
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message.ifBlank { null } })
    }

    /** Cancels a subscription. */
    public suspend fun cancelAsync(request: CancelSubscriptionRequest?): Result<SubscriptionResponse> {
        // Same flow again with the CANCEL event. Because the key is fresh per call, two cancel
        // calls for the same subscription are sent with different keys.
        val key = IdempotencyKey.fresh()
        val op = "cancel"
        val result: Result<SubscriptionResponse> = try {
            val response =
                client.request {
                    method = HttpMethod.Post
                    url(subscriptionRouteFor("/api/subscription/", "CANCEL"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val raw = bodyResult.getOrThrow()
                if (response.status.isSuccess()) {
                    if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString(SubscriptionResponse.serializer(), raw)
                            SeldaroLogger.d(TAG, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = status,
                                ),
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: ResponseException) {
            Result.failure(err.apiErrorForResponseException(TAG, op))
        } catch (err: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${err.message}", err)
            Result.failure(ApiError.Timeout(message = err.message ?: "Request timed out", cause = err))
        } catch (err: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${err.message}", err)
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network I/O error", cause = err))
        } catch (err: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${err.message}", err)
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network request failed", cause = err))
        }
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message.ifBlank { null } })
    }

    /** Retrieves the subscription plans of the given business. */
    public suspend fun retrievePlansAsync(businessId: String): Result<PlanResponse> {
        val key = IdempotencyKey.fresh()
        val op = "retrievePlans"
        val result: Result<PlanResponse> = try {
            val response =
                client.request {
                    method = HttpMethod.Post
                    // Plans use the separate subscription-plan path with the RETRIEVE event.
                    url(subscriptionRouteFor("/api/subscription-plan/", "RETRIEVE"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    // The business id is sent wrapped in RetrievePlansRequest.
                    setBody(RetrievePlansRequest(businessId))
                }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val raw = bodyResult.getOrThrow()
                if (response.status.isSuccess()) {
                    if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status),
                        )
                    } else {
                        try {
                            // Decodes PlanResponse; every other step matches the subscription
                            // calls.
                            val decoded = json.decodeFromString(PlanResponse.serializer(), raw)
                            SeldaroLogger.d(TAG, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    httpCode = status,
                                ),
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: ResponseException) {
            Result.failure(err.apiErrorForResponseException(TAG, op))
        } catch (err: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${err.message}", err)
            Result.failure(ApiError.Timeout(message = err.message ?: "Request timed out", cause = err))
        } catch (err: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${err.message}", err)
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network I/O error", cause = err))
        } catch (err: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${err.message}", err)
            Result.failure(ApiError.Network(code = "network_error", message = err.message ?: "Network request failed", cause = err))
        }
        // Same envelope check as the other calls, so PlanResponse also has to expose status and
        // message for these selectors to compile.
        return result.failOnErrorEnvelope(TAG, op, { it.status }, { it.message.ifBlank { null } })
    }

    // ---- Callback bridge (legacy call sites).
    /** @deprecated Callback idiom: use [retrieveMineAsync], whose failure is a typed [ApiError] instead of null. */
    @Deprecated(
        message = "Callback idiom: use retrieveMineAsync, whose failure is a typed ApiError instead of null.",
        replaceWith = ReplaceWith("retrieveMineAsync(userId)"),
    )
    // Returns immediately. The result arrives later on a Dispatchers.Default thread, and any
    // failure, whatever its ApiError, reaches onResult as null.
    public fun retrieveMine(userId: String, onResult: (SubscriptionResponse?) -> Unit) {
        scope.launch { onResult(retrieveMineAsync(userId).getOrNull()) }
    }

    /** @deprecated Callback idiom: use [createAsync], whose failure is a typed [ApiError] instead of null. */
    @Deprecated(
        message = "Callback idiom: use createAsync, whose failure is a typed ApiError instead of null.",
        replaceWith = ReplaceWith("createAsync(request)"),
    )
    // Same bridge for createAsync. The request here is non-null even though createAsync itself
    // accepts null.
    public fun create(request: CreateSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit) {
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    /** @deprecated Callback idiom: use [cancelAsync], whose failure is a typed [ApiError] instead of null. */
    @Deprecated(
        message = "Callback idiom: use cancelAsync, whose failure is a typed ApiError instead of null.",
        replaceWith = ReplaceWith("cancelAsync(request)"),
    )
    // Bridge for cancelAsync. A rejected cancel and a network error both arrive here as null, so
    // callers that must tell them apart need cancelAsync.
    public fun cancel(request: CancelSubscriptionRequest, onResult: (SubscriptionResponse?) -> Unit) {
        scope.launch { onResult(cancelAsync(request).getOrNull()) }
    }

    /** @deprecated Callback idiom: use [retrievePlansAsync], whose failure is a typed [ApiError] instead of null. */
    @Deprecated(
        message = "Callback idiom: use retrievePlansAsync, whose failure is a typed ApiError instead of null.",
        replaceWith = ReplaceWith("retrievePlansAsync(businessId)"),
    )
    // Bridge for retrievePlansAsync, delivering a PlanResponse or null on the scope's background
    // thread.
    public fun retrievePlans(businessId: String, onResult: (PlanResponse?) -> Unit) {
        scope.launch { onResult(retrievePlansAsync(businessId).getOrNull()) }
    }

    public companion object {
        /**
         * Log tag passed to SeldaroLogger and to the shared helpers by every call.
         */
        private const val TAG = "SubscriptionNetwork"

        /**
         * Looks the instance up in the global Koin container on each call, so Koin must be started
         * with SubscriptionNetwork registered before this is used. Whether callers share one
         * instance depends on that registration.
         */
        public fun shared(): SubscriptionNetwork = KoinPlatform.getKoin().get<SubscriptionNetwork>()
    }
}
