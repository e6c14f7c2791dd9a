/*
 * Implements the email marketing network layer on top of a shared Ktor client. Each request built
 * in this class POSTs a JSON body to an endpoint under the /api/email/marketing/ prefix and sends
 * a freshly generated Idempotency-Key header. Every operation comes in two forms. The callback
 * overrides launch a coroutine on the class's own supervised scope and delegate to a suspending
 * body, which hands onResult either the decoded response or null. The Async overrides return a
 * Result: they read the body with a size cap, check the status, then check for a blank body, then
 * decode through the shared AppJson instance, and map every failure to an ApiError. Every method
 * defined here rethrows cancellation instead of reporting it.
 */
package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.feature.email.network.EmailSubscriberResponse
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.feature.email.network.SubscribeEmailRequest
import com.seldaro.core.log.SeldaroLogger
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
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
import com.seldaro.core.feature.email.network.CreateMarketingTemplateRequest
import com.seldaro.core.feature.email.network.DeleteMarketingTemplateRequest
import com.seldaro.core.feature.email.network.EmailCampaignStatsResponse
import com.seldaro.core.feature.email.network.EmailCampaignsResponse
import com.seldaro.core.feature.email.network.EmailSubscribersResponse
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
import com.seldaro.core.feature.email.network.MarketingTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignStatsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailCampaignsRequest
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
import com.seldaro.core.feature.email.network.RetrieveMarketingTemplatesRequest
import com.seldaro.core.feature.email.network.UnsubscribeEmailRequest
import com.seldaro.core.feature.email.network.UpdateMarketingTemplateRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import java.io.IOException
import io.ktor.client.HttpClient
import kotlinx.serialization.decodeFromString
import com.seldaro.core.di.SeldaroKoin
import kotlin.Result
import io.ktor.client.request.HttpRequestBuilder

/**
 * Shares one coroutine scope across all callback-style calls and one Json instance across all
 * decoders. Each call keeps its key, URL, status and body in locals, so no request state is stored
 * on the instance.
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {

	/**
	 * Sends the campaign and reports through onResult: the decoded response, or null for a blank
	 * body, a non-2xx status, a decode failure or a request failure. The request is nullable and
	 * goes to setBody unchanged. Because this function suspends, onResult runs on whatever thread
	 * resumes the coroutine. When sendCampaign is the caller, that is a Dispatchers.Default
	 * thread, so UI callers must switch threads themselves.
	 */
	suspend fun performSendCampaign(
		request: SendEmailCampaignRequest?,
		onResult: (EmailCampaignResponse?) -> Unit,
	) {
		// The URL is built before the try, so a failure while resolving the endpoint is not caught
		// here. It propagates to the caller, and when sendCampaign launched this call it reaches
		// the scope's logging exception handler.
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/send")

		// Set just before the decoded value is handed to onResult. This lets the catch block tell
		// an exception thrown by onResult apart from a network or decode failure, and rethrow it
		// instead of calling onResult again with null.
		var resultDelivered = false
		try {
			// Generated once per invocation, so two calls with an equal request carry different
			// keys.
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}

			// Reads the whole body as text before any status check, so an error response's body is
			// consumed here as well.
			val responseText = response.bodyAsText()
			// A blank body yields null whatever the status. To the caller, a 200 with an empty
			// body looks the same as a 500 with an empty body.
			if (responseText.isBlank()) {
				SeldaroLogger.e(TAG, "sendCampaign: null response")
				onResult(null)
				return
			}

			SeldaroLogger.d(TAG, "sendCampaign: success")

			// A non-2xx status with a body also yields null and the body is dropped. For example,
			// a 409 carrying a JSON error envelope logs "HTTP 409" and delivers null, with no
			// error detail.
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "sendCampaign: HTTP ${response.status.value}")
				onResult(null)
				return
			}

			// Uses the nullable serializer, so a body that is the JSON literal null decodes to
			// null instead of failing. Any other malformed body, such as the truncated text
			// {"id":, throws and reaches the catch block while resultDelivered is still false.
			val result = json.decodeFromString(EmailCampaignResponse.serializer().nullable, responseText)
			resultDelivered = true
			onResult(result)
		} catch (e: Throwable) {
			// Cancellation is rethrown so the coroutine stops as asked; it is never reported
			// through onResult. A failure thrown by onResult itself is rethrown too.
			if (e is CancellationException || resultDelivered) throw e
			// Request, transport and decode failures all land here. Each is logged with its
			// throwable and reduced to a null result.
			SeldaroLogger.e(TAG, "sendCampaign failed: ${e.message}", e)
			onResult(null)
		}
	}

	/**
	 * Follows the same flow as performSendCampaign against the subscriber/subscribe endpoint. A
	 * blank body or a non-2xx status gives null, and a 2xx body is decoded with the nullable
	 * EmailSubscriberResponse serializer. An exception thrown by onResult after delivery is
	 * rethrown rather than turned into a second, null callback.
	 */
	suspend fun performSubscribe(
		request: SubscribeEmailRequest?,
		onResult: (EmailSubscriberResponse?) -> Unit,
	) {
		// Resolved outside the try, so an endpoint failure propagates instead of becoming a null
		// result.
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/subscribe")

		var resultDelivered = false
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}

			val responseText = response.bodyAsText()
			if (responseText.isBlank()) {
				SeldaroLogger.e(TAG, "subscribe: null response")
				onResult(null)
				return
			}

			SeldaroLogger.d(TAG, "subscribe: success")

			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "subscribe: HTTP ${response.status.value}")
				onResult(null)
				return
			}

			// A JSON null body decodes to a null subscriber rather than to a failure.
			val result = json.decodeFromString(EmailSubscriberResponse.serializer().nullable, responseText)
			resultDelivered = true
			onResult(result)
		} catch (e: Throwable) {
			// Cancellation propagates, and so does any failure raised from onResult after
			// delivery. When subscribe launched this call, such a failure ends at the scope's
			// logging exception handler, and the SupervisorJob keeps sibling requests running.
			if (e is CancellationException || resultDelivered) throw e
			SeldaroLogger.e(TAG, "subscribe failed: ${e.message}", e)
			onResult(null)
		}
	}

	/**
	 * Holds the log tags and the endpoint prefix used by the request methods, along with the Koin
	 * lookup for the shared instance. shared() needs a started Koin container with an
	 * EmailMarketingNetwork definition; otherwise Koin's get throws.
	 */
	companion object {
		/**
		 * Log tag for the callback bodies, the scope's exception handler and cancelCampaignAsync.
		 * Most Async methods repeat the same text in a local variable instead.
		 */
		private const val TAG = "EmailMarketingNetwork"

		// Resolves the shared instance from the root Koin scope.
		fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get<EmailMarketingNetwork>()

		/**
		 * Holds the same text as TAG. sendCampaignAsync logs under this name.
		 */
		private const val LOG_TAG = "EmailMarketingNetwork"
		/**
		 * Prefix passed to getRestApiEndPointFor. cancelCampaignAsync reads it from here, while
		 * the other methods pass an identical string literal.
		 */
		private const val BASE_PATH: String = "/api/email/marketing/"
	}


  /**
   * Decoder used by every method here. It is taken from AppJson, so responses decode with the
   * app-wide configuration. It is internal, so other code in the same module can reach it.
   */
  internal val json: Json = AppJson.json

  // Each call runs on its own supervised job so one failure does not cancel the others.
  private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
  )

  /**
   * Returns at once, and the outcome arrives later through onResult from a coroutine on the
   * Default dispatcher. The Job from launch is discarded, so a caller cannot cancel or await one
   * particular request.
   */
  override fun createTemplate(
    request: CreateMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse?) -> Unit
  ) {
    scope.launch {
      // performCreateTemplate is the suspending body; this override only launches it.
      performCreateTemplate(request, onResult)
    }
  }

  /**
   * Works like createTemplate: the request goes to performUpdateTemplate inside a new coroutine,
   * and onResult is the only way to observe completion.
   */
  override fun updateTemplate(
    request: UpdateMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse?) -> Unit
  ) {
    scope.launch {
      performUpdateTemplate(request, onResult)
    }
  }

  override fun retrieveTemplates(
    request: RetrieveMarketingTemplatesRequest,
    onResult: (MarketingTemplatesResponse?) -> Unit
  ) {
    scope.launch {
      // performRetrieveTemplates takes the callback first and the request second, the reverse of
      // the create, update and delete bodies.
      performRetrieveTemplates(onResult, request)
    }
  }

  override fun deleteTemplate(
    request: DeleteMarketingTemplateRequest,
    onResult: (MarketingTemplateResponse?) -> Unit
  ) {
    scope.launch {
      performDeleteTemplate(request, onResult)
    }
  }

  override fun createCampaign(
    request: CreateEmailCampaignRequest,
    onResult: (EmailCampaignResponse?) -> Unit
  ) {
    // Every override below repeats the createTemplate pattern: one launch per call, delegating to
    // the matching suspending body.
    scope.launch {
      performCreateCampaign(request, onResult)
    }
  }

  /**
   * Launches performSendCampaign, defined above, passing this non-null request to its nullable
   * parameter. Anything that body rethrows other than cancellation is logged by the scope's
   * handler. Because the scope uses a SupervisorJob, that failure does not cancel other requests
   * in flight.
   */
  override fun sendCampaign(
    request: SendEmailCampaignRequest,
    onResult: (EmailCampaignResponse?) -> Unit
  ) {
    scope.launch {
      performSendCampaign(request, onResult)
    }
  }

  override fun retrieveCampaigns(
    request: RetrieveEmailCampaignsRequest,
    onResult: (EmailCampaignsResponse?) -> Unit
  ) {
    scope.launch {
      // fetchCampaigns also takes the callback before the request.
      fetchCampaigns(onResult, request)
    }
  }

  override fun cancelCampaign(
    request: CancelEmailCampaignRequest,
    onResult: (EmailCampaignResponse?) -> Unit
  ) {
    scope.launch {
      performCancelCampaign(request, onResult)
    }
  }

  override fun getCampaignStats(
    request: RetrieveEmailCampaignStatsRequest,
    onResult: (EmailCampaignStatsResponse?) -> Unit
  ) {
    scope.launch {
      // fetchCampaignStats takes the callback before the request, like the other retrieval bodies.
      fetchCampaignStats(onResult, request)
    }
  }

  override fun subscribe(
    request: SubscribeEmailRequest,
    onResult: (EmailSubscriberResponse?) -> Unit
  ) {
    scope.launch {
      // Launches performSubscribe, defined above, which reduces every failure to a null result.
      performSubscribe(request, onResult)
    }
  }

  override fun unsubscribe(
    request: UnsubscribeEmailRequest,
    onResult: (EmailSubscriberResponse?) -> Unit
  ) {
    scope.launch {
      performUnsubscribe(request, onResult)
    }
  }

  override fun retrieveSubscribers(
    request: RetrieveEmailSubscribersRequest,
    onResult: (EmailSubscribersResponse?) -> Unit
  ) {
    scope.launch {
      // Callback first, request second, as with the other retrieval bodies.
      performRetrieveSubscribers(onResult, request)
    }
  }


    /**
     * Creates a template and returns the server's decoded copy. Unlike the other Async methods, it
     * tests for success first and nests the blank and decode checks inside that branch. A non-2xx
     * status falls through to the error-body mapping after the if, so the results match the other
     * methods. For example, 201 with a valid body gives success, 201 with an empty body gives
     * empty_response with httpCode 201, and 422 gives apiErrorForErrorBody(422, body).
     */
    override suspend fun createTemplateAsync(request: CreateMarketingTemplateRequest): Result<MarketingTemplateResponse> {
        // Generated outside the try, so none of the catch blocks below guards it. Any exception
        // from the generator propagates to the caller instead of becoming an ApiError.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val operation = "createTemplate"

        try {
            val response: HttpResponse =
                seldaroClient.post {
                    method = HttpMethod.Post
                    // The endpoint is resolved inside the request block and therefore inside the
                    // try. A failure here is mapped by the catch blocks below rather than
                    // propagating, unlike in performSendCampaign.
                    url(SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "template/create"))
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            // Captured before the body is read, so every ApiError built below can carry the HTTP
            // code.
            val statusCode = response.status.value
            // If the capped read fails, the non-local return inside getOrElse exits
            // createTemplateAsync with that failure unchanged and skips the status check entirely.
            val rawBody = readCappedResponseBody(response, tag, operation).getOrElse {
                return Result.failure(it)
            }

            if (response.status.isSuccess()) {
                // Blank means empty or whitespace only, so a 200 with no body and a 200 whose body
                // is only spaces both become empty_response.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return Result.failure(
                        ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode),
                    )
                }

                // Decode errors need their own try so they map to decode_error with the status
                // code. Without it, they would reach the outer Throwable catch and be reported as
                // network_error.
                return try {
                    val parsed = json.decodeFromString<MarketingTemplateResponse>(rawBody)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(parsed)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // For example, a 200 whose body is the truncated text {"id": yields
                    // decode_error with httpCode 200, with the decoder's message appended to the
                    // error message.
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${cause.message}", cause)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${cause.message}",
                            httpCode = statusCode,
                        ),
                    )
                }
            }

            // Only non-2xx statuses get here, because every path in the success branch returns.
            // apiErrorForErrorBody receives the capped raw body together with the status code.
            SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
            return Result.failure(apiErrorForErrorBody(statusCode, rawBody))
        } catch (cause: CancellationException) {
            // Cancellation must reach the coroutine machinery untouched.
            throw cause
        } catch (cause: ResponseException) {
            // Ktor raises ResponseException for a non-2xx status when the client validates
            // responses. In that case the status never reaches the check above and is mapped here
            // instead. This branch does no logging of its own.
            return Result.failure(apiErrorForResponseException(cause, tag, operation))
        } catch (cause: HttpRequestTimeoutException) {
            // This branch must stay ahead of the IOException catch. With the order reversed,
            // timeouts would be reported as network_error instead of ApiError.Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${cause.message}", cause)
            return Result.failure(
                ApiError.Timeout(
                    message = cause.message ?: "Request timed out",
                    cause = cause,
                ),
            )
        } catch (cause: IOException) {
            // Remaining I/O failures become network_error. The exception is kept as the cause, and
            // its message is used, or a fixed fallback when it has none.
            SeldaroLogger.e(tag, "$operation I/O error: ${cause.message}", cause)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network I/O error",
                    cause = cause,
                ),
            )
        } catch (cause: Throwable) {
            // Last resort: anything else raised inside the try, including a failure resolving the
            // endpoint, is also labelled network_error.
            SeldaroLogger.e(tag, "$operation failed: ${cause.message}", cause)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = cause.message ?: "Network request failed",
                    cause = cause,
                ),
            )
        }
    }

    // ───────────────── updateTemplate ─────────────────

    /**
     * Uploads an edited template.
     *
     * @return `Result<MarketingTemplateResponse>` carrying the server's saved
     *   copy on success, or `ApiError` on failure.
     */
    override suspend fun updateTemplateAsync(
        request: UpdateMarketingTemplateRequest
    ): Result<MarketingTemplateResponse>{
        // One idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()

        val logTag = "EmailMarketingNetwork"
        val op = "updateTemplate"

        // The whole try is the function's value. The early returns inside it leave the function
        // directly with their own Result.
        return try {
            val client: HttpClient = seldaroClient
            // Resolved inside the try, so an endpoint failure becomes a mapped ApiError rather
            // than an exception.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "template/update")

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // Extension-call form of the same capped read used elsewhere. A failed read exits the
            // function with that failure unchanged.
            val bodyText = response.readCappedResponseBody(logTag, op).getOrElse { cause ->
                return Result.failure(cause)
            }

            // Status is checked before blankness here. So a 404 with an empty body becomes
            // apiErrorForErrorBody(404, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }

            // A 2xx with a blank body is reported as an empty response before decoding.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }

            // This inner try is the last expression of the outer try, so its value, success or
            // decode_error, becomes the function's result.
            try {
                val decoded = json.decodeFromString<MarketingTemplateResponse>(bodyText)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Server returned a non-2xx that Ktor surfaced as an exception.
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            // Produces the same Timeout shape as the other methods; only the named-argument order
            // differs.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                )
            )
        } catch (e: Throwable) {
            // Covers anything not matched above, labelled network_error like plain I/O failures.
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                )
            )
        }
    }

    // ───────────────── Koin ─────────────────

    override suspend fun retrieveTemplatesAsync(
        request: RetrieveMarketingTemplatesRequest,
    ): Result<MarketingTemplatesResponse>{
        // A read-only query still gets a fresh Idempotency-Key, like every request built in this
        // class.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val method = "retrieveTemplates"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "template/retrieve")
            val response = client.post {
                // The local val named method shadows the builder's property inside this block.
                // this.method is needed to reach the request method; a bare method would refer to
                // the local string.
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // Body is read with a size cap; a failed read is returned as-is.
            val bodyTextResult = readCappedResponseBody(response, tag, method)
            // Exits the function through a non-local return when the capped read fails, before the
            // status is examined.
            val bodyText = bodyTextResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            // A 2xx with a blank body fails as empty_response and carries that 2xx code. For
            // example, 200 with "" gives httpCode 200.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            // The inner try's value is the outer try's value, so it becomes the function result.
            try {
                val parsed = json.decodeFromString<MarketingTemplatesResponse>(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This path has no log line of its own, unlike the timeout and I/O branches.
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

	/**
	 * Network calls for email marketing templates.
	 */

    override suspend fun deleteTemplateAsync(
        request: DeleteMarketingTemplateRequest
    ): Result<MarketingTemplateResponse>{
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val operation = "deleteTemplate"
        // Here the outer try is a statement, not an expression, so every branch below returns
        // explicitly.
        try {
            val client = seldaroClient
            // Resolved inside the try, so a failure here is mapped by the catch blocks rather than
            // thrown.
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/email/marketing/", "template/delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read returns immediately, before the status or body are inspected.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // A delete rejected by the server, for example 404 with an error envelope, is mapped
            // through apiErrorForErrorBody with that status.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            return try {
                // Passes the serializer explicitly instead of using the reified overload; the
                // decoded type is the same.
                val decoded = json.decodeFromString(MarketingTemplateResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

	/** Email marketing REST client backed by Ktor + kotlinx.serialization. */

    override suspend fun createCampaignAsync(request: CreateEmailCampaignRequest): Result<EmailCampaignResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val operation = "createCampaign"
        return try {
            // The endpoint is computed as the first argument of post, which is still inside the
            // try.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The capped read's failure becomes this function's result as is.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // A 2xx body that cannot be decoded is reported as a server error.
            try {
                val decoded = json.decodeFromString<EmailCampaignResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Counterpart of performSendCampaign against the same endpoint, with different failure
     * behaviour. A blank 2xx body fails as empty_response instead of giving null. A non-2xx body
     * is parsed into an ApiError instead of being dropped. The body is read with a size cap.
     */
    override suspend fun sendCampaignAsync(request: SendEmailCampaignRequest): Result<EmailCampaignResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "sendCampaign"
        return try {
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/email/marketing/", "campaign/send")
            // The request is assembled on a standalone HttpRequestBuilder and then handed to post,
            // which sends it. The builder is a local, so each call builds its own.
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = seldaroClient.post(builder)
            val status = response.status.value
            // Logs under LOG_TAG rather than a local tag; the text is the same.
            val body = readCappedResponseBody(response, LOG_TAG, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Uses the explicit EmailCampaignResponse serializer, not the nullable one
                // performSendCampaign uses. So a body that is the JSON literal null fails here as
                // decode_error instead of yielding a null result.
                val decoded = json.decodeFromString(EmailCampaignResponse.serializer(), body)
                SeldaroLogger.d(LOG_TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

	/**
	 * Network layer for Seldaro Email Marketing operations.
	 *
	 * Endpoint URLs are built via [SeldaroConfig.getRestApiEndPointFor] with the
	 * `/api/email/marketing/` prefix.
	 *
	 * Construction:
	 * ```kotlin
	 * val network = EmailMarketingNetwork.shared()
	 * ```
	 *
	 * All requests go through [seldaroClient].
	 */

    /**
     * Retrieve email campaign summaries.
     *
     * Endpoint: `campaign/retrieve`.
     * Method: `POST`.
     *
     * @param request retrieve request sent as the JSON body.
     * @return [Result.success] with [EmailCampaignsResponse] if the server returned 2xx and
     *         the body decoded cleanly; [Result.failure] otherwise.
     */
    override suspend fun retrieveCampaignsAsync(
        request: RetrieveEmailCampaignsRequest,
    ): Result<EmailCampaignsResponse>{
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "EmailMarketingNetwork"
        val op = "retrieveCampaigns"
        return try {
            // The named argument urlString selects the post overload that takes the URL as a
            // string, followed by the request block.
            val response = seldaroClient.post(
                urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/retrieve")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, op)
            // Exits with the read failure before any status or body check.
            val raw = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // For example, a 200 with a whitespace-only body gives empty_response carrying
            // httpCode 200.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            }
            try {
                val parsed = json.decodeFromString<EmailCampaignsResponse>(raw)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(parsed)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (decodeError: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${decodeError.message}", decodeError)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeError.message}",
                        status,
                    )
                )
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, logTag, op))
        } catch (to: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${to.message}", to)
            Result.failure(ApiError.Timeout(message = to.message ?: "Request timed out", cause = to))
        } catch (io: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

	/**
	 * Email marketing network: holds the shared instance lookup and the call that
	 * cancels an email campaign and maps its outcome to a result.
	 */

    override suspend fun cancelCampaignAsync(
        request: CancelEmailCampaignRequest,
    ): Result<EmailCampaignResponse>{
        val idempotencyKey = IdempotencyKey.fresh()
        // Takes the companion TAG and BASE_PATH instead of literals; the text of both matches what
        // the other methods pass.
        val tag = TAG
        val operation = "cancelCampaign"
        // The outer try is a statement here, so the success, decode and every catch branch each
        // return explicitly.
        try {
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "campaign/cancel"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // On decode failure the status code captured above goes into the decode_error.
            try {
                val decoded = json.decodeFromString<EmailCampaignResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Fetches campaign statistics. A freshly generated `Idempotency-Key` is sent as a header.
     * HTTP, decoding and network failures are mapped into a failed [Result].
     */
    override suspend fun getCampaignStatsAsync(
        request: RetrieveEmailCampaignStatsRequest?
    ): Result<EmailCampaignStatsResponse>{
        // The request parameter is nullable, unlike the other Async methods, and goes to setBody
        // as given.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val op = "getCampaignStats"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/email/marketing/",
                "campaign/stats",
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                // Client-generated idempotency token.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Extension-call form of the capped read. A failed read exits at once with that
            // failure.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }
            // The decode try yields the value, and its failure branch returns early. The success
            // log and Result.success therefore sit after it and run only when decoding worked.
            val decoded = try {
                json.decodeFromString(EmailCampaignStatsResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of the response-exception mapper, taking the same tag and
            // operation name.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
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
     * Counterpart of performSubscribe that reports typed failures instead of null. For example, a
     * 2xx with a blank body gives empty_response, and a 5xx gives apiErrorForErrorBody with that
     * code.
     */
    override suspend fun subscribeAsync(request: SubscribeEmailRequest): Result<EmailSubscriberResponse> {
        // One fresh idempotency key per subscribe call.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "EmailMarketingNetwork"
        val action = "subscribe"
        return try {
            // The endpoint is wrapped in a string template, which yields the same string.
            val response = seldaroClient.post("${SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/subscribe")}") {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, logTag, action)
            // Checks the capped read for failure explicitly. getOrThrow on the next line cannot
            // throw, because a failed Result has already returned here.
            body.exceptionOrNull()?.let { return Result.failure(it) }
            val text = body.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<EmailSubscriberResponse>(text)
                SeldaroLogger.d(logTag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

	/**
	 * Email marketing list management (2xx → typed body; non-2xx error envelope; `Idempotency-Key`).
	 */

    override suspend fun unsubscribeAsync(request: UnsubscribeEmailRequest): Result<EmailSubscriberResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val op = "unsubscribe"

        // The try expression is the function's value, apart from the explicit early returns.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/email/marketing/",
                    "subscriber/unsubscribe",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val code = response.status.value
            // A failed capped read exits with that failure unchanged.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(
                    apiErrorForErrorBody(code, body),
                )
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            }
            // Decoding is an expression whose failure branch returns early, so parsed is always a
            // decoded value when execution continues.
            val parsed =
                try {
                    json.decodeFromString<EmailSubscriberResponse>(body)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code,
                        ),
                    )
                }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(parsed)
        } catch (e: ResponseException) {
            // Maps a ResponseException without logging in this branch.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is caught here even though this catch comes after the
            // ResponseException, timeout and IOException branches. CancellationException is an
            // IllegalStateException and matches none of those types. It must stay above the
            // Throwable branch, or cancellation would be reported as network_error.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

	/**
	 * The HTTP client for the marketing-email endpoints.
	 *
	 * An [IEmailMarketingNetwork] implementation that issues its calls through the shared Ktor client and
	 * reads each response with `readCappedResponseBody`. Requests carry a fresh `Idempotency-Key`;
	 * failures are returned as [ApiError] values inside the [Result].
	 */

    override suspend fun retrieveSubscribersAsync(request: RetrieveEmailSubscribersRequest): Result<EmailSubscribersResponse> {
        // The key is generated before the try, so the catch blocks do not cover its creation.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "EmailMarketingNetwork"
        val operation = "retrieveSubscribers"
        return try
        {
            val endPoint: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/retrieve")
            val response = seldaroClient.post(endPoint){
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Extension-call form of the capped read. A failure exits the function before the
            // status check.
            val text = response.readCappedResponseBody(logTag, operation).getOrElse { return Result.failure(it) }

            // Status is tested before blankness, so a 500 with an empty body is mapped by
            // apiErrorForErrorBody rather than reported as empty_response.
            if (!response.status.isSuccess())
            {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank())
            {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try
            {
                // The inner try is the outer try's final expression, so its Result is returned.
                val decoded = json.decodeFromString<EmailSubscribersResponse>(text)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            }
            catch (e: kotlinx.coroutines.CancellationException) {
                // On the JVM, kotlinx.coroutines.CancellationException is a typealias for
                // java.util.concurrent.CancellationException. This catch therefore matches the
                // same exceptions the other methods rethrow.
                throw e
            }
            catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        }
        catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        }
        catch (e: ResponseException) {
            // Extension-call form of the response-exception mapper; no logging happens in this
            // branch.
            Result.failure(e.apiErrorForResponseException(logTag, operation))
        }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        }
        catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        }
        catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            // Any remaining throwable is reported as network_error, keeping its message or the
            // fixed fallback when there is none.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
