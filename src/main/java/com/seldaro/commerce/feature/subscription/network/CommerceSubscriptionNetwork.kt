/*
 * Sends subscription-plan, subscription and invoice requests as JSON POSTs to REST endpoints
 * looked up through SeldaroConfig, each with an Idempotency-Key header from
 * IdempotencyKey.fresh(). There are two families of methods. The callback methods read the whole
 * body as text and pass a nullable decoded response to onResult, giving null for a blank body, a
 * non-2xx status, a decode error or a thrown error. The Async methods read a size-capped body and
 * return a Result whose failures carry an ApiError: empty_response, decode_error, an HTTP error
 * body, a timeout or network_error. Both families share the Ktor client seldaroClient and the json
 * field, and both rethrow coroutine cancellation instead of reporting it.
 */
package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.subscription.network.CreatePlanRequest
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.subscription.network.CreateSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import io.ktor.client.request.preparePost
import com.seldaro.core.feature.subscription.network.InvoiceResponse
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
import com.seldaro.core.feature.subscription.network.RetrieveInvoicesRequest
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import java.io.IOException

// Posts subscription-plan requests to the REST API and hands the decoded
// response, or null on any failure, to the callback.
internal class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    /**
     * shared() resolves the instance from the global Koin context on every call, so Koin must be
     * started with this class registered before it is used; Koin's get throws when no matching
     * definition exists. The two constants below hold the same text and differ only in which
     * methods read them.
     */
    companion object {
        /**
         * Looks up the instance registered with Koin.
         *
         * @return The registered CommerceSubscriptionNetwork instance
         */
        fun shared(): CommerceSubscriptionNetwork =
            KoinPlatform.getKoin().get()

        /**
         * Read by updatePlan and createSubscription. Methods that declare their own local val tag
         * shadow it.
         */
        private const val tag = "CommerceSubscriptionNetwork"

        /**
         * Read only by retrievePlansAsync, both for log lines and as the tag handed to
         * readCappedResponseBody.
         */
        private const val TAG = "CommerceSubscriptionNetwork"
    }

    /**
     * Every decode in this class goes through this one Json instance, so its configuration applies
     * to all plan, subscription and invoice responses alike.
     */
    private val json: Json = AppJson.json

    /**
     * Callback form of plan creation. Worked cases: 200 with the body null gives null through the
     * nullable serializer; 500 with a JSON error object gives null after the status is logged; 500
     * with an empty body gives null through the blank check, because blankness is tested before
     * the status.
     */
    override suspend fun createPlan(
        request: CreatePlanRequest,
        onResult: (PlanResponse?) -> Unit
    ) {
        // The endpoint is resolved before the try, so an exception from the lookup reaches the
        // caller and onResult is not called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")
        try {
            // A key is requested again on every invocation; this class stores no key between
            // calls.
            val idem = IdempotencyKey.fresh()
            // post returns once the response is available. setBody attaches request with its type
            // information under the JSON content type set just above.
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            // The full body is read as text before any check, and the blank test comes first, so
            // an empty body yields null whatever the status code.
            val raw = resp.bodyAsText()
            if (raw.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "createPlan: success")
            // Any status outside 2xx yields null even when the body is valid JSON, for example an
            // error object sent with 400.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan: HTTP ${resp.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body of literally null decode to null instead of
            // failing. A malformed body throws and is handled by the Throwable catch below.
            onResult(json.decodeFromString(PlanResponse.serializer().nullable, raw))
        } catch (c: CancellationException) {
            // Rethrown so the coroutine stops as asked; onResult is not called for a cancellation.
            throw c
        } catch (t: Throwable) {
            // Network, decode and any other errors end here. Callers see only null, and the cause
            // is kept only in the log.
            SeldaroLogger.e("CommerceSubscriptionNetwork", "createPlan failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same steps as createPlan, aimed at the RETRIEVE action of the plan endpoint: blank check,
     * then status check, then nullable decode.
     */
    override suspend fun retrievePlans(
        request: RetrievePlansRequest,
        onResult: (PlanResponse?) -> Unit
    ) {
        // Resolved outside the try, so a lookup failure propagates to the caller rather than
        // becoming a null result.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "RETRIEVE")
        try {
            val idem = IdempotencyKey.fresh()
            val resp = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val raw = resp.bodyAsText()
            // An empty body is reported as null before the status is looked at, so a blank 404 and
            // a blank 200 end the same way.
            if (raw.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrievePlans: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrievePlans: success")
            // A non-2xx response with a JSON body still yields null; its content is not decoded.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrievePlans: HTTP ${resp.status.value}")
                onResult(null)
                return
            }
            // A body of null decodes to null here, which onResult cannot tell apart from a failed
            // call.
            onResult(json.decodeFromString(PlanResponse.serializer().nullable, raw))
        } catch (c: CancellationException) {
            // Cancellation propagates instead of being turned into a null result.
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrievePlans failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Commerce subscription network client. The plan update and subscription
     * creation calls post a request with an idempotency key and decode the
     * JSON reply.
     */

    // ── Plan update ───────────────────────────────────────────────────────

    /**
     * Update an existing subscription plan.
     *
     * @param request Plan update request.
     * @param onResult Callback with [PlanResponse] or `null` on failure.
     */
    override suspend fun updatePlan(request: UpdatePlanRequest, onResult: (PlanResponse?) -> Unit) {
        // Resolved before the try; an exception from the lookup is not caught by this method.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "UPDATE")
        try {
            // Obtained inside the try, so a failure here is logged and reported as null.
            val idempotencyKey = IdempotencyKey.fresh()
            // Post the request with an idempotency key, then decode the JSON
            // payload. Any network, HTTP, or decode error routes to a null result.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read in full before the status check. A blank body takes the first exit even on a
            // 2xx status.
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "updatePlan: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "updatePlan: success")
            // Reached only with a non-blank body. A non-2xx status discards that body and reports
            // null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "updatePlan: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The type argument PlanResponse? makes decodeFromString use the nullable serializer,
            // the same effect as the explicit .nullable calls in the other methods.
            onResult(json.decodeFromString<PlanResponse?>(payload))
        } catch (ce: CancellationException) {
            // Rethrown so that structured cancellation still works for the caller's coroutine.
            throw ce
        } catch (e: Throwable) {
            // Logged under the companion tag; any error thrown inside the try gives null.
            SeldaroLogger.e(tag, "updatePlan failed: ${e.message}", e)
            onResult(null)
        }
    }

    // ── Create subscription ───────────────────────────────────────────────

    /**
     * Create a new subscription for a subscriber.
     *
     * @param request Subscription creation request.
     * @param onResult Callback with [SubscriptionResponse] or `null` on failure.
     */
    override suspend fun createSubscription(
        request: CreateSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // Subscription calls use the /api/subscription/ path, and the action string picks the
        // operation, here CREATE.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CREATE")
        try {
            // Requested inside the try, so a failure to produce a key ends as a null result rather
            // than a throw.
            val idempotencyKey = IdempotencyKey.fresh()
            // Post the request with an idempotency key, then decode the JSON
            // payload. Any network, HTTP, or decode error routes to a null result.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Whole body as text. The blank check below runs before the status check, so an empty
            // error response and an empty success look the same to onResult.
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(tag, "createSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "createSubscription: success")
            // A non-2xx status with a non-blank body is logged with its numeric code and reported
            // as null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "createSubscription: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument lets a body of null decode to null; malformed JSON throws
            // into the catch below.
            onResult(json.decodeFromString<SubscriptionResponse?>(payload))
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Every error other than cancellation is reduced to null here.
            SeldaroLogger.e(tag, "createSubscription failed: ${e.message}", e)
            onResult(null)
        }
    }

    // Posts the request to the subscription endpoint and reports the decoded response,
    // or null when the call fails or the payload is empty.
    override suspend fun retrieveSubscriptions(
        request: RetrieveSubscriptionsRequest,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        // Uses the RETRIEVE action on the subscription path. The lookup runs outside the try, so
        // its failure propagates to the caller.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/subscription/", "RETRIEVE"
        )
        try {
            // One key per call, sent in the header below.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // Blank bodies yield null before the status is examined.
            if (raw.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveSubscriptions: success")
            // Any status outside 2xx yields null after logging the code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions: HTTP ${response.status.value}")
                onResult(null); return
            }
            // The type argument is inferred from onResult's parameter type, SubscriptionResponse?,
            // so the nullable serializer is used here as well.
            onResult(json.decodeFromString(raw))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            // Every error other than cancellation ends here as a null result.
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveSubscriptions failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Cancels through the CANCEL action. The result is passed to onResult the same way as in the
     * other callback methods.
     */
    override suspend fun cancelSubscription(
        request: CancelSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        // Resolved before the try; an exception from the lookup is not reported through onResult.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CANCEL")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // preparePost builds an HttpStatement and execute() runs it and returns the
            // HttpResponse. The later steps then match the post-based methods.
            val response = seldaroClient.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val rawResponse = response.bodyAsText()
            // The blank body check comes first, so an empty response yields null regardless of
            // status.
            if (rawResponse.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "cancelSubscription: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "cancelSubscription: success")
            // Non-2xx with a non-blank body: the code is logged and null is reported.
            if (!response.status.isSuccess()) { SeldaroLogger.e("CommerceSubscriptionNetwork", "cancelSubscription: HTTP ${response.status.value}"); onResult(null); return }
            // Nullable decode, so a body of null yields null just as a failure does.
            onResult(json.decodeFromString<SubscriptionResponse?>(rawResponse))
        } catch (e: CancellationException) { throw e } catch (error: Throwable) {
            // Any error thrown in the try, including a failed body read, ends here as null.
            SeldaroLogger.e("CommerceSubscriptionNetwork", "cancelSubscription failed: ${error.message}", error)
            onResult(null)
        }
    }

    /**
     * Pauses through the PAUSE action, built the same way as cancelSubscription with preparePost
     * and execute().
     */
    override suspend fun pauseSubscription(
        request: PauseSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit,
    ) {
        // Resolved outside the try, so a lookup failure reaches the caller.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "PAUSE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val rawResponse = response.bodyAsText()
            // An empty body is reported as null before the status check.
            if (rawResponse.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CommerceSubscriptionNetwork", "pauseSubscription: success")
            // A non-2xx status with content is logged and reported as null.
            if (!response.status.isSuccess()) { SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription: HTTP ${response.status.value}"); onResult(null); return }
            // Nullable decode; malformed JSON throws into the Throwable catch.
            onResult(json.decodeFromString<SubscriptionResponse?>(rawResponse))
        } catch (e: CancellationException) { throw e } catch (error: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "pauseSubscription failed: ${error.message}", error)
            onResult(null)
        }
    }


    // ---------------------------------------------------------------------
    // Subscription API
    override suspend fun resumeSubscription(
        request: ResumeSubscriptionRequest,
        onResult: (SubscriptionResponse?) -> Unit
    ) {
        // Here the endpoint lookup sits inside the try, unlike most callback methods above, so a
        // failing lookup is logged and reported as null instead of propagating.
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // Despite its name, statement holds the HttpResponse returned by post, not an
            // HttpStatement.
            val statement = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val jsonString = statement.bodyAsText()

            // An empty body yields null before the status is checked.
            if (jsonString.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "resumeSubscription: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "resumeSubscription: success")

            // Check HTTP status
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "resumeSubscription: HTTP ${statement.status.value}")
                onResult(null)
                return
            }

            // The explicit nullable serializer maps a body of null to a null result.
            val result = json.decodeFromString(SubscriptionResponse.serializer().nullable, jsonString)
            onResult(result)

        } catch (e: CancellationException) {
            // Cancellation is rethrown, never passed to onResult.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("CommerceSubscriptionNetwork", "resumeSubscription failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun retrieveInvoices(
        request: RetrieveInvoicesRequest,
        onResult: (InvoiceResponse?) -> Unit
    ) {
        // As in resumeSubscription, the invoice endpoint is resolved inside the try, so lookup
        // failures become a null result.
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-invoice/", "RETRIEVE")
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val jsonString = statement.bodyAsText()

            // Blank check first. A blank error response and a blank success both give null through
            // this branch.
            if (jsonString.isBlank()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("CommerceSubscriptionNetwork", "retrieveInvoices: success")

            // Check HTTP status
            if (!statement.status.isSuccess()) {
                SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices: HTTP ${statement.status.value}")
                onResult(null)
                return
            }

            // Decodes InvoiceResponse with the nullable serializer, so a body of null gives null.
            val result = json.decodeFromString(InvoiceResponse.serializer().nullable, jsonString)
            onResult(result)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // All errors other than cancellation are reported as null.
            SeldaroLogger.e("CommerceSubscriptionNetwork", "retrieveInvoices failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Subscription network client: the plan creation call builds the request,
     * runs it and maps each outcome to a Result.
     */

    public override suspend fun createPlanAsync(request: CreatePlanRequest): Result<PlanResponse> {
        // This local tag shadows the companion constant for the rest of the method.
        val tag = "CommerceSubscriptionNetwork"
        val op = "createPlan"
        // Created before the try, so an exception from IdempotencyKey.fresh() escapes as a throw
        // and is not turned into a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val httpClient = seldaroClient
            val httpMethod = HttpMethod.Post
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "CREATE")

            // The request is assembled on a standalone HttpRequestBuilder and run through an
            // HttpStatement, instead of the post builder lambda used in the other methods.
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
            // The response is fetched here. Every failure before this point, such as the endpoint
            // lookup, is handled by the catch chain below.
            val response: HttpResponse = statement.execute()
            val httpStatus = response.status.value

            // Only this method reads the body separately inside each branch. In both branches a
            // failed capped read is returned as the Result failure.
            when {
                response.status.isSuccess() -> {
                    // A failed capped read is returned unchanged as the failure, so the caller
                    // gets whatever exception readCappedResponseBody produced.
                    val readResult = response.readCappedResponseBody(tag, op)
                    readResult.exceptionOrNull()?.let {
                        return Result.failure(it)
                    }
                    // getOrThrow cannot throw here, because a failed read has already returned
                    // above.
                    val bodyText = readResult.getOrThrow()
                    // Example: status 200 with a body of spaces gives ApiError.Server with code
                    // empty_response and httpCode 200.
                    if (bodyText.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpCode = httpStatus
                            )
                        )
                    }
                    try {
                        // The non-null serializer means a body of literally null fails here and
                        // becomes decode_error, unlike the callback methods, which yield null for
                        // it.
                        val value: PlanResponse = json.decodeFromString(PlanResponse.serializer(), bodyText)
                        SeldaroLogger.d(tag, "$op: success")
                        return Result.success(value)
                    } catch (ce: CancellationException) {
                        // Cancellation thrown during decoding is rethrown before the generic
                        // Exception catch can wrap it.
                        throw ce
                    } catch (e: Exception) {
                        // Distinct from the empty-body case: a body came back but
                        // would not decode. error_code "decode_error".
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = httpStatus
                            )
                        )
                    }
                }
                else -> {
                    // Every non-2xx status reads the capped body and hands it to
                    // apiErrorForErrorBody. A blank error body also goes there; empty_response is
                    // reserved for 2xx. Example: 503 with an empty body gives
                    // apiErrorForErrorBody(503, "").
                    val errorText = response.readCappedResponseBody(tag, op)
                        .getOrElse { return Result.failure(it) }
                    // Only the numeric status is logged; the error body goes into the ApiError.
                    SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                    return Result.failure(apiErrorForErrorBody(httpStatus, errorText))
                }
            }
        // rethrow cancellation — never map the coroutine lifecycle signal into a Result
        }
        catch (ce: CancellationException) {
            // Cancellation is rethrown before any other mapping, so it never becomes a failed
            // Result.
            throw ce
        }
        // Map a ResponseException to an ApiError through the shared helper.
        catch (e: ResponseException) {
            // Reached only if the client throws a ResponseException while sending or validating.
            // The shared helper builds the ApiError from it.
            return Result.failure(apiErrorForResponseException(e, tag, op))
        }
        catch (e: HttpRequestTimeoutException) {
            // Caught before IOException because HttpRequestTimeoutException is a subtype of it; in
            // the reverse order a timeout would be reported as network_error.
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
            // Connection and other I/O failures become ApiError.Network with code network_error;
            // the fallback text is used when the exception has no message.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        }
        catch (e: Throwable) {
            // The final catch maps any remaining error to ApiError.Network as well, with a
            // different fallback message than the I/O case.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Retrieves the subscription plans over REST; every failure is returned as a failed [Result]
     * carrying an [ApiError], except cancellation, which is rethrown.
     */
    public override suspend fun retrievePlansAsync(request: RetrievePlansRequest): Result<PlanResponse> {
        // Created before the try, so an exception from key creation propagates as a throw.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "retrievePlans"
        // The try is an expression, so each catch and the inner decode block produce the Result
        // that is returned.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "RETRIEVE"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body read so that every failure built below can
            // report it.
            val statusCode = response.status.value
            // The capped body is read for every status before the status check; a failed read
            // becomes the Result failure as it is.
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            // Status comes before the blank check here, so a blank 404 goes to
            // apiErrorForErrorBody(404, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error (${statusCode})")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Reached only on 2xx. Example: 204 with an empty body gives ApiError.Server with code
            // empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            try {
                // Decoded with the non-null type, so a body of null is a decode_error.
                val plans = json.decodeFromString<PlanResponse>(body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(plans)
            } catch (e: CancellationException) {
                // Cancellation during decoding is kept apart from decode errors.
                throw e
            } catch (decodeErr: Exception) {
                // A 2xx body that fails to decode keeps its status code in the decode_error
                // failure.
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The outer cancellation catch comes first, ahead of the ApiError mappings.
            throw e
        } catch (e: ResponseException) {
            // Mapped through the shared helper with TAG and the operation name.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Listed before IOException, which it extends, so a timeout becomes ApiError.Timeout.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            // Other I/O failures map to ApiError.Network with code network_error.
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Anything else also becomes network_error with a generic fallback message.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * POSTs [request] to the `/api/subscription-plan/` `UPDATE` endpoint with a
     * fresh `Idempotency-Key`. A 2xx with a decodable body yields the
     * [PlanResponse]; every other outcome is mapped to an [ApiError] failure.
     */
    override suspend fun updatePlanAsync(
        request: UpdatePlanRequest,
    ): Result<PlanResponse>{
        // Created before the try; a failure here is thrown to the caller, not returned as a
        // Result.
        val idempotencyKey = IdempotencyKey.fresh()
        // Local tag shadowing the companion constant with the same text.
        val tag = "CommerceSubscriptionNetwork"
        val operation = "updatePlan"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "UPDATE")
            // The post builder already uses POST; the method and URL are also set inside the
            // lambda.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body read so that the error, blank and decode branches can all
            // report it.
            val httpStatusCode = response.status.value
            // Bounded body read: an oversized body is not buffered unbounded.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                // A failed capped read leaves the method at once with that failure.
                return Result.failure(it)
            }

            // Non-2xx responses go to apiErrorForErrorBody with the raw body, including a blank
            // one.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($httpStatusCode)")
                return Result.failure(apiErrorForErrorBody(httpStatusCode, body))
            }

            // Blank is checked only after the status has proven 2xx.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        httpStatusCode,
                    ),
                )
            }

            try {
                // Non-null serializer: a body of null produces decode_error, not success.
                val decoded = json.decodeFromString(PlanResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Keeps cancellation out of the decode_error mapping.
                throw e
            } catch (e: Exception) {
                // The decode_error message embeds the exception message, which may be null and
                // then appears as the text null.
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpStatusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Called here with e as the receiver; other methods pass e as the first argument to
            // the imported apiErrorForResponseException.
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException so that a timeout maps to ApiError.Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // I/O failures become network_error with the exception message or the fallback text.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // The last resort for any other error, still reported as network_error.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    public override suspend fun createSubscriptionAsync(
        request: CreateSubscriptionRequest,
    ): Result<SubscriptionResponse>{
        // Shadows the companion tag; method holds the operation name used in logs and helper
        // calls.
        val tag = "CommerceSubscriptionNetwork"
        val method = "createSubscription"
        // Created before the try, so its failure is thrown and not returned as a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Endpoint lookup happens inside the try here, so its failure maps to network_error
            // through the final catch.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "CREATE"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Numeric status kept for the error, empty_response and decode_error results.
            val status = response.status.value
            // The capped read is called in function form with the response as its first argument;
            // a failed read returns that failure unchanged.
            val body = readCappedResponseBody(response, tag, method).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so an empty error body is passed on to
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only a 2xx response can yield empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                // Non-null decode; a body of null yields decode_error.
                val decoded = json.decodeFromString(SubscriptionResponse.serializer(), body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation during decoding is rethrown instead of becoming decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped through the shared helper like the other Async methods.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Positional arguments here follow the same code, message, cause order as the named
            // forms elsewhere.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // Any remaining error becomes network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Sends the subscription retrieval request and maps each outcome to a Result.

    override suspend fun retrieveSubscriptionsAsync(request: RetrieveSubscriptionsRequest): Result<SubscriptionResponse> {
        // Local tag shadows the companion constant.
        val tag = "CommerceSubscriptionNetwork"
        val op = "retrieveSubscriptions"
        // Key creation sits outside the try; an exception there is thrown to the caller.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            // Lookup inside the try, so a failure becomes network_error through the final catch.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RETRIEVE")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            // Status code kept for every failure built below.
            val code = response.status.value
            // return@retrieveSubscriptionsAsync exits the whole function, the same as a plain
            // return from inside the inline getOrElse lambda.
            val text = response.readCappedResponseBody(tag, op).getOrElse { return@retrieveSubscriptionsAsync Result.failure(it) }
            // Non-2xx responses go to apiErrorForErrorBody with whatever body was read, blank
            // included.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, text))
            }
            // Reached only on 2xx; a blank body becomes empty_response.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                // Non-null decode; malformed JSON or a body of null becomes decode_error.
                val decoded = json.decodeFromString<SubscriptionResponse>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                // Decode failures keep the 2xx status code in the ApiError.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the helper, with e as the receiver.
            val err = e.apiErrorForResponseException(tag, op)
            Result.failure(err)
        } catch (e: HttpRequestTimeoutException) {
            // Timeout is checked ahead of IOException, its supertype.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Final fallback: any other error becomes network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * The decoded body is produced inside the let block, and every failure leaves through a
     * non-local return, so response below holds a SubscriptionResponse, not the HttpResponse.
     */
    override suspend fun cancelSubscriptionAsync(request: CancelSubscriptionRequest): Result<SubscriptionResponse> {
        // Created before the try; its failure propagates as a throw.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val op = "cancelSubscription"
        return try {
            // The endpoint lookup runs inside the try; a failure there reaches the Throwable catch
            // as network_error.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/subscription/",
                    "CANCEL"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { httpResponse ->
                val status = httpResponse.status
                // Body is read with a size cap; a failed read is returned as-is
                val text = readCappedResponseBody(httpResponse, tag, op).getOrElse {
                    // let is inline, so this return leaves cancelSubscriptionAsync itself with the
                    // read failure.
                    return Result.failure(it)
                }

                // Status is checked before blankness, so blank error bodies still go to
                // apiErrorForErrorBody.
                if (!status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                    return Result.failure(apiErrorForErrorBody(status.value, text))
                }
                // Only a 2xx response reaches this point; a blank body becomes empty_response.
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status.value
                        )
                    )
                }
                try {
                    // return@let makes the decoded value the result of the let block, which is
                    // then assigned to response.
                    return@let json.decodeFromString<SubscriptionResponse>(text)
                } catch (e: CancellationException) {
                    // Cancellation during decoding is rethrown, not turned into decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    // This return also leaves the whole function, because let is inline.
                    return Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status.value
                        )
                    )
                }
            }

            // Runs only when let completed with a decoded value, so success is logged after
            // decoding and never on a failure path.
            SeldaroLogger.d(tag, "$op: success")
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Mapped through the shared helper with this method's tag and op.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Placed before IOException, which it extends.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Any remaining error becomes network_error.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Inline with reified parameters: R lets json.decodeFromString<R> find its serializer, and T
     * passes body's type on to setBody, which is itself inline and reified.
     */
    private suspend inline fun <reified T : Any, reified R> authedPostAsync(
        path: String,
        tag: String,
        op: String,
        body: T,
    ): Result<R> {
        // Key created before the try; its failure propagates to the caller.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The action passed to the endpoint lookup is fixed to PAUSE, so for any path a caller
            // supplies, this helper requests the pause operation.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, "PAUSE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // Status kept for every failure result built below.
            val code = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            // The !! cannot fail, because isFailure guarantees a non-null exception; the read
            // failure is returned unchanged.
            if (bodyResult.isFailure) return Result.failure(bodyResult.exceptionOrNull()!!)
            // getOrThrow is safe here because the failure case has already returned.
            val text = bodyResult.getOrThrow()

            // Non-2xx goes to apiErrorForErrorBody before the blank check, so a blank error body
            // is not reported as empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, text))
            }
            // Only reached on 2xx; a blank body becomes empty_response with that code.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }

            try {
                // R is the caller's non-null response type, so a body of null produces
                // decode_error.
                val decoded = json.decodeFromString<R>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic Exception catch.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the response-exception helper.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Timeout mapping sits before IOException, its supertype.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            // Final fallback mapping to network_error.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // ── Subscription ────────────────────────────────────────────────────────
    override suspend fun pauseSubscriptionAsync(request: PauseSubscriptionRequest): Result<SubscriptionResponse> =
        authedPostAsync("/api/subscription/", "CommerceSubscriptionNetwork", "pauseSubscription", request)

    /**
     * Subscription network client: sends requests such as resuming a subscription
     * and turns the outcome into a Result.
     */

    override suspend fun resumeSubscriptionAsync(request: ResumeSubscriptionRequest): Result<SubscriptionResponse> {
        // Local tag shadows the companion constant; method holds the operation name.
        val tag = "CommerceSubscriptionNetwork"
        val method = "resumeSubscription"
        // Created before the try, so a failure here propagates to the caller.
        val idempotencyKey = IdempotencyKey.fresh()
        // status starts at 0 and is assigned as soon as the response arrives; every read of it
        // happens after that assignment.
        var status = 0
        return try {
            // The lookup runs inside the try, so its failure becomes network_error through the
            // last catch.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            // Stored before the body read so that the error, blank and decode failures can carry
            // it.
            status = response.status.value
            // A failed capped read returns that failure unchanged.
            val raw = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // Non-2xx: the raw body, possibly blank, goes to apiErrorForErrorBody.
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($status)"); return Result.failure(apiErrorForErrorBody(status, raw)) }
            // Only a 2xx response can produce empty_response here.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)) }
            // Non-null decode; a body of null or malformed JSON becomes decode_error with the 2xx
            // status. The success line is logged only after decoding succeeds.
            return try { Result.success(json.decodeFromString<SubscriptionResponse>(raw)).also { SeldaroLogger.d(tag, "$method: success") } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { return Result.failure(apiErrorForResponseException(e, tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")) }
        catch (e: IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)) }
        catch (e: Throwable) { SeldaroLogger.e(tag, "$method failed: ${e.message}", e); Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)) }
    }

    /**
     * POST /api/subscription-invoice/
     */
    override suspend fun retrieveInvoicesAsync(request: RetrieveInvoicesRequest): Result<InvoiceResponse> {
        // Local tag shadows the companion constant; functionName is the operation name passed to
        // logs and helpers.
        val tag = "CommerceSubscriptionNetwork"
        val functionName = "retrieveInvoices"
        // Created before the try; an exception from it is not mapped to a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The invoice endpoint uses the RETRIEVE action. Its lookup runs inside the try, so a
            // failure becomes network_error.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-invoice/", "RETRIEVE")
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Status kept for every failure built afterwards.
            val statusCode = response.status.value
            // Function form of the capped read; its Result is checked on the next line.
            val bodyResult = readCappedResponseBody(response, tag, functionName)
            // A failed read returns its failure directly.
            val body = bodyResult.getOrElse { return Result.failure(it) }
            // Status is checked before blankness, so a blank 500 goes to apiErrorForErrorBody(500,
            // "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // On a 2xx status, a blank body becomes empty_response.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // Non-null decode; a body of null is reported as decode_error.
                val rsp = json.decodeFromString<InvoiceResponse>(body)
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(rsp)
            } catch (e: CancellationException) {
                throw e // never absorb cancellation
            } catch (e: Exception) {
                // The decode_error keeps the 2xx code and the decoder's message.
                SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            // Outer cancellation catch, placed ahead of every ApiError mapping.
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the shared helper.
            Result.failure(e.apiErrorForResponseException(tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            // Timeout is checked ahead of IOException, which it extends.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            // Other I/O failures become network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            // Any remaining error is reported as network_error with a generic fallback message.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
