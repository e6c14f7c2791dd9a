/*
 * Sends address requests (create, update, retrieve, delete and pin code lookup) as JSON POSTs to
 * endpoints that SeldaroConfig builds under "/api/address/", each with a newly generated
 * Idempotency-Key header. It offers three layers. runFindPinCode and runRetrieve are suspend
 * functions that hand a decoded response or null to a callback. The Async functions return a
 * Result whose failure is a typed ApiError. The override callback methods launch those Async
 * functions on a private scope and turn their Result into a response object. All layers share the
 * same json instance, log tag and HTTP client.
 */
package com.seldaro.commerce.feature.address.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.address.network.FindZipCodeRequest
import com.seldaro.core.feature.address.network.FindZipCodeResponse
import com.seldaro.core.feature.address.network.RetrieveAddressRequest
import com.seldaro.core.feature.address.network.RetrieveAddressResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.address.network.CreateAddressRequest
import com.seldaro.core.feature.address.network.CreateAddressResponse
import com.seldaro.core.feature.address.network.DeleteAddressRequest
import com.seldaro.core.feature.address.network.DeleteAddressResponse
import com.seldaro.core.feature.address.network.UpdateAddressRequest
import com.seldaro.core.feature.address.network.UpdateAddressResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Each call reports through onResult, passing null for a blank body, a non-2xx status, or a
 * network or decode failure. Only cancellation escapes as an exception, apart from one thrown by
 * onResult after a successful decode.
 */
class AddressNetwork : IAddressNetwork {

    /**
     * Reduces every failure to null, so the caller learns nothing about its cause. Its checks also
     * run in a different order from findPinCodeAsync: the body is tested for blankness before the
     * status is checked.
     */
    suspend fun runFindPinCode(
        request: FindZipCodeRequest?,
        onResult: (FindZipCodeResponse?) -> Unit
    ) {
        // The lookup sits outside the try, so an exception from SeldaroConfig reaches the caller
        // directly and onResult is never called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/address/",
            "FIND_PIN_CODE"
        )

        // The catch block reads this flag to tell a failed request apart from an exception thrown
        // by the success callback.
        var delivered = false
        try {
            // Generated for each call, so two calls with an identical request send different keys.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)

                    setBody(request)

                    header("Idempotency-Key", idempotencyKey)
                }

            val payload = httpResponse.bodyAsText()
            // isBlank covers both empty and whitespace-only bodies. Because this check runs first,
            // a 500 with an empty body takes this branch and logs the null-payload message rather
            // than the HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "findPinCode: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "findPinCode: success")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "findPinCode: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // The target type is nullable, so a body that is exactly the JSON literal null gives
            // onResult(null) with no error. Malformed JSON or a mismatched shape throws and is
            // handled by the catch below.
            val response =
                json.decodeFromString<FindZipCodeResponse?>(payload)

            // If onResult throws here, the exception is passed on to the caller.
            delivered = true
            onResult(response)

        } catch (e: Throwable) {
            // Cancellation must propagate to the caller
            if (e is CancellationException) throw e
            // The exception came from onResult itself, so rethrowing it keeps the callback from
            // being called a second time with null.
            if (delivered) throw e

            // Reaching this point means the post, the body read or the decode threw, for example
            // an I/O error or a serialization error. All of these give the same null result.
            SeldaroLogger.e(TAG, "findPinCode failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows the same flow as runFindPinCode but uses the "retrieve" endpoint, which
     * retrieveAsync also calls. Failures here arrive as null, while retrieveAsync reports them as
     * a typed ApiError.
     */
    suspend fun runRetrieve(
        request: RetrieveAddressRequest?,
        onResult: (RetrieveAddressResponse?) -> Unit
    ) {
        // As in runFindPinCode, a failure in this lookup escapes to the caller without calling
        // onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/address/",
            "retrieve"
        )

        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)

                    setBody(request)

                    header("Idempotency-Key", idempotencyKey)
                }

            val payload = httpResponse.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "retrieve: success")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // A body of literal null decodes to null here. retrieveAsync would treat the same body
            // as a decode_error.
            val response =
                json.decodeFromString<RetrieveAddressResponse?>(payload)

            // As in findPinCode, an exception from onResult is passed on to the caller.
            delivered = true
            onResult(response)

        } catch (e: Throwable) {
            // Cancellation must propagate to the caller
            if (e is CancellationException) throw e
            if (delivered) throw e

            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }


  /**
   * With SupervisorJob, a failure in one launched call does not cancel the scope or its sibling
   * calls. The handler receives uncaught exceptions, such as one thrown by a success callback.
   * Because the dispatcher is Dispatchers.Default, onResult runs on a background thread, so
   * callers that update UI must switch threads themselves.
   */
  private val scope = CoroutineScope(
    SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AddressNetwork")
  )

  /**
   * Every decode in this class goes through this instance, so how it treats unknown keys or
   * leniency follows AppJson's configuration.
   */
  val json: Json = AppJson.json

  companion object {
    private const val TAG = "AddressNetwork"

    /**
     * Returns whatever the Koin definition supplies for AddressNetwork, so callers share one
     * instance only if it is registered as a single.
     */
    fun shared(): AddressNetwork = SeldaroKoin.get<AddressNetwork>()
  }

  /**
   * Every callback method reports through onResult once: either the decoded response or a response
   * with a null payload and the failure's message. If onResult throws on success, the
   * failure branch is not run and the exception goes to the scope's handler.
   */
  override fun create(
    request: CreateAddressRequest,
    onResult: (CreateAddressResponse) -> Unit
  ) {
    // launch returns at once, so create returns before the request finishes. No Job is handed
    // back, so the caller cannot await or cancel the call.
    scope.launch {
      // If createAsync rethrows a CancellationException, the coroutine ends here and onResult is
      // never called.
      val res = createAsync(request)

      // onSuccess returns the same Result, which lets onFailure chain on it. Because a Result
      // holds one outcome, only one of the two lambdas runs.
      res.onSuccess { onResult(it) }.onFailure {
        // Only the throwable's message survives, with null mapped to "". The ApiError subtype and
        // status code are dropped, so a timeout and an HTTP error look alike to the callback.
        // Every other constructor parameter takes its default.
        onResult(
          CreateAddressResponse(message = it.message ?: "")
        )
      }
    }
  }

  /**
   * Adapts updateAsync in the same way that create adapts createAsync.
   */
  override fun update(
    request: UpdateAddressRequest,
    onResult: (UpdateAddressResponse) -> Unit
  ) {
    scope.launch {
      val res = updateAsync(request)

      res.onSuccess { onResult(it) }.onFailure {
        onResult(
          UpdateAddressResponse(message = it.message ?: "")
        )
      }
    }
  }

  /**
   * Goes through retrieveAsync, not runRetrieve, so a failure here still produces a response
   * object carrying a message instead of null.
   */
  override fun retrieve(
    request: RetrieveAddressRequest,
    onResult: (RetrieveAddressResponse) -> Unit
  ) {
    scope.launch {
      val res = retrieveAsync(request)

      res.onSuccess { onResult(it) }.onFailure {
        onResult(
          RetrieveAddressResponse(message = it.message ?: "")
        )
      }
    }
  }

  /**
   * Delete carries no payload, so its failure response holds only the message.
   */
  override fun delete(
    request: DeleteAddressRequest,
    onResult: (DeleteAddressResponse) -> Unit
  ) {
    // Even a successful delete needs a non-blank body that decodes to DeleteAddressResponse,
    // because deleteAsync applies the same checks as the other Async methods.
    scope.launch {
      val res = deleteAsync(request)

      res.onSuccess { onResult(it) }.onFailure {
        onResult(
          DeleteAddressResponse(message = it.message ?: "")
        )
      }
    }
  }

  /**
   * Wraps findPinCodeAsync. Its endpoint segment matches the one runFindPinCode uses.
   */
  override fun findPinCode(
    request: FindZipCodeRequest,
    onResult: (FindZipCodeResponse) -> Unit
  ) {
    scope.launch {
      val res = findPinCodeAsync(request)

      res.onSuccess { onResult(it) }.onFailure {
        onResult(
          FindZipCodeResponse(message = it.message ?: "")
        )
      }
    }
  }

  /* =====================================================================
   * Async APIs
   * ===================================================================== */

  suspend fun createAsync(request: CreateAddressRequest): Result<CreateAddressResponse> {
    // A fresh key per call lets the server de-duplicate retried requests
    val idempotencyKey = IdempotencyKey.fresh()
    // Used in log lines and passed to readCappedResponseBody and apiErrorForResponseException so
    // their messages name the call.
    val operation = "create"
    return try {
      // This lookup is inside the try, so an exception from it lands in the Throwable catch and is
      // reported as network_error.
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "create")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      // Captured before the body is read so every later failure branch can include the status
      // code.
      val statusCode = response.status.value
      // getOrElse's return is non-local and leaves createAsync with the read failure unchanged,
      // before the status is checked. Reading the body first lets an error status pass its body on
      // to apiErrorForErrorBody.
      val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
      // The status is checked before blankness. For example, a 404 with an empty body becomes
      // apiErrorForErrorBody(404, "") rather than empty_response. empty_response is therefore only
      // produced for a 2xx, such as a 200 with a whitespace body.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      // This inner try keeps decode failures apart from transport failures: on a 2xx they become
      // Server decode_error with the real status code.
      try {
        val decoded = json.decodeFromString<CreateAddressResponse>(body)
        SeldaroLogger.d(TAG, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        // java.util.concurrent.CancellationException extends IllegalStateException. Without this
        // catch, the Exception clause below would turn a cancellation into a decode_error.
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      // Catch clauses are tried in order, so this one must stay ahead of the Throwable catch, or
      // cancellation would become a failed Result.
      throw e
    } catch (e: ResponseException) {
      // Ktor raises ResponseException for error statuses when the client validates responses. In
      // that case the status check above is never reached, and apiErrorForResponseException builds
      // the error.
      Result.failure(apiErrorForResponseException(e, TAG, operation))
    } catch (e: HttpRequestTimeoutException) {
      // In Ktor, HttpRequestTimeoutException is a subtype of IOException. Catching it first is
      // what maps a timeout to ApiError.Timeout rather than Network.
      SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      // This catch-all also receives failures that have nothing to do with the network, such as an
      // endpoint lookup error or a request that fails to serialize. They are still labelled
      // network_error, with the cause kept.
      SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Matches createAsync step for step against the "update" endpoint, including the order of the
   * status and blank checks.
   */
  suspend fun updateAsync(request: UpdateAddressRequest): Result<UpdateAddressResponse> {
    // Generated outside the try, so an exception from fresh() escapes updateAsync instead of
    // becoming a failed Result. The same holds in each Async method.
    val idempotencyKey = IdempotencyKey.fresh()
    val operation = "update"
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "update")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      try {
        val decoded = json.decodeFromString<UpdateAddressResponse>(body)
        SeldaroLogger.d(TAG, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Calls the same "retrieve" endpoint as runRetrieve but reports each failure as a typed ApiError
   * instead of null.
   */
  suspend fun retrieveAsync(request: RetrieveAddressRequest): Result<RetrieveAddressResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val operation = "retrieve"
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "retrieve")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      try {
        val decoded = json.decodeFromString<RetrieveAddressResponse>(body)
        SeldaroLogger.d(TAG, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * A 2xx delete with an empty body fails as empty_response even though the call succeeded on the
   * server, because the blank check applies here too.
   */
  suspend fun deleteAsync(request: DeleteAddressRequest): Result<DeleteAddressResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val operation = "delete"
    return try {
      // The segment is lowercase "delete", matching the create, update and retrieve calls. Only
      // the pin code lookup uses the uppercase FIND_PIN_CODE.
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "delete")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      try {
        val decoded = json.decodeFromString<DeleteAddressResponse>(body)
        SeldaroLogger.d(TAG, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Uses the same endpoint as runFindPinCode, but with this method's check order: status first,
   * then blankness.
   */
  suspend fun findPinCodeAsync(request: FindZipCodeRequest): Result<FindZipCodeResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val operation = "findPinCode"
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/address/", "FIND_PIN_CODE")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      val statusCode = response.status.value
      val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, body))
      }
      if (body.isBlank()) {
        SeldaroLogger.e(TAG, "$operation: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      try {
        // The type here is non-null, so a body of literal null fails as decode_error, whereas
        // runFindPinCode passes null to its callback for the same body.
        val decoded = json.decodeFromString<FindZipCodeResponse>(body)
        SeldaroLogger.d(TAG, "$operation: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }
}
