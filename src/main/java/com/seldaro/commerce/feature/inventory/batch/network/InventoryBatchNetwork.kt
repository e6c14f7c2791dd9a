/*
 * Sends inventory batch create, update, delete and retrieve requests as JSON POSTs to endpoints
 * built by url, and decodes the replies into InventoryBatch values. Each action has two forms. The
 * callback form launches on this class's own scope and reports every failure as null. The suspend
 * form returns a Result whose failure carries an ApiError or whatever readCappedResponseBody or
 * the error helpers produce. Both forms share the json instance, seldaroClient and url, and each
 * request sends an Idempotency-Key header from IdempotencyKey.fresh().
 */
package com.seldaro.commerce.feature.inventory.batch.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.batch.model.InventoryBatch
import com.seldaro.core.feature.inventory.batch.network.CreateInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.RetrieveInventoryBatchRequest
import com.seldaro.core.feature.inventory.batch.network.UpdateInventoryBatchRequest
import com.seldaro.core.handler.SeldaroScope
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Keeps no per-request data in fields. The only state is json and scope, and every call on an
 * instance uses both.
 */
class InventoryBatchNetwork: IInventoryBatchNetwork {

  /** Single [Json] for this file, taken from the shared singleton. */
  val json: Json = AppJson.json

  companion object {

    private const val TAG = "InventoryBatchNetwork"

    /**
     * Resolves the instance from the global Koin container on each call, so Koin must already be
     * started with an InventoryBatchNetwork definition, or get throws.
     */
    fun shared(): InventoryBatchNetwork = KoinPlatform.getKoin().get<InventoryBatchNetwork>()

  }

  /**
   * SupervisorJob keeps one failed request from cancelling the others launched here. Anything that
   * escapes a launch block goes to the handler from SeldaroScope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

  /**
   * Builds the endpoint for one action under the shared base path, for example action "create" for
   * create and createAsync. The config is looked up on every request rather than stored in a
   * field.
   */
  internal fun url(action: String): String {
    return SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/batch/", action)
  }

  /**
   * This function will create a new inventory batch.
   *
   * @param request Inventory batch details.
   * @param onResult Completion handler with the created [InventoryBatch] or `null` on failure.
   */
  override fun create(request: CreateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit) {
     // Returns at once and runs the request on a Dispatchers.Default worker, so onResult is
     // invoked on that worker and not on the caller's thread. The job belongs to this class's
     // scope, so it is not stopped when the caller goes away.
     scope.launch {
       val logTag = "$TAG"
       // Set to true just before the decoded value is handed over. If onResult itself throws, the
       // catch block sees true and does not call onResult a second time with null.
       var delivered = false

       try {
         // Single key per call.
         val idempotencyKey = IdempotencyKey.fresh()
         val client = seldaroClient
         val endPoint = url("create")
         // post suspends until the response arrives. Request encoding also runs inside this block,
         // so an encoding failure reaches the catch below and ends in onResult(null).
         val resp: HttpResponse = client.post(endPoint) {
           contentType(ContentType.Application.Json)
           header("Idempotency-Key", idempotencyKey)
           setBody(json.encodeToString(CreateInventoryBatchRequest.serializer(), request))
         }

         // Reads the whole body as text, with no size cap, unlike the readCappedResponseBody path
         // in the suspend variants.
         val bodyText = resp.bodyAsText()

         // The blank check runs before the status check. A 500 with an empty body therefore takes
         // this branch, and the log says "null response or payload" rather than showing the HTTP
         // code.
         if (bodyText.isBlank()) {
           SeldaroLogger.e(logTag, "create: null response or payload")
           onResult(null)
           return@launch
         }

         SeldaroLogger.d(logTag, "create: success")

         // Only a non-blank body reaches this point. For example, a 404 with a JSON error body is
         // logged with its code and reported as null, and its error content is dropped.
         if (!resp.status.isSuccess()) {
           SeldaroLogger.e(logTag, "create: HTTP ${resp.status.value}")
           onResult(null)
           return@launch
         }

         // The target type is nullable, so a body of the JSON literal null decodes to null and is
         // passed to onResult as if it were a failure. Malformed JSON throws, and with delivered
         // still false the catch reports null.
         val decoded: InventoryBatch? = json.decodeFromString(bodyText)
         delivered = true
         onResult(decoded)

       } catch (t: Throwable) {
         // Cancellation is rethrown so the coroutine stops without invoking onResult. Every other
         // Throwable raised before the result is delivered, including decode errors, ends in onResult(null).
         if (t is CancellationException) throw t
         SeldaroLogger.e(logTag, "create failed: ${t.message}", t)
         // Reached for network, encoding and decode errors before delivery, and for exceptions
         // thrown out of onResult after delivery. In the second case the exception is only logged.
         if (!delivered) onResult(null)
       }
     }
  }

  /**
   * This function will update an existing inventory batch.
   *
   * @param request Inventory batch details.
   * @param onResult Completion handler with the updated [InventoryBatch] or `null` on failure.
   */
  override fun update(request: UpdateInventoryBatchRequest, onResult: (InventoryBatch?) -> Unit) {
    // Follows the same sequence as create, with the "update" endpoint and
    // UpdateInventoryBatchRequest as the body: blank check, then status check, then nullable
    // decode, then a single delivery.
    scope.launch {
      val logTag = "$TAG"
      var delivered = false

      try {
        // Single key per call.
        val idempotencyKey = IdempotencyKey.fresh()
         val client = seldaroClient
        val endPoint = url("update")
        val resp: HttpResponse = client.post(endPoint) {
          contentType(ContentType.Application.Json)
           header("Idempotency-Key", idempotencyKey)
          setBody(json.encodeToString(UpdateInventoryBatchRequest.serializer(), request))
        }

        val bodyText = resp.bodyAsText()

        if (bodyText.isBlank()) {
          SeldaroLogger.e(logTag, "update: null response or payload")
          onResult(null)
          return@launch
        }

        SeldaroLogger.d(logTag, "update: success")

        if (!resp.status.isSuccess()) {
          SeldaroLogger.e(logTag, "update: HTTP ${resp.status.value}")
          onResult(null)
          return@launch
        }

        // As in create, a JSON null body reaches onResult as null, which callers cannot tell apart
        // from a failure.
        val decoded: InventoryBatch? = json.decodeFromString(bodyText)
        delivered = true
        onResult(decoded)


      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        SeldaroLogger.e(logTag, "update failed: ${t.message}", t)
        // The delivered flag keeps a throwing onResult from being invoked twice.
        if (!delivered) onResult(null)
      }
    }
  }

  /**
   * This function will delete the inventory batch against a particular Id.
   *
   * @param onResult Completion handler with the resulting [InventoryBatch] or `null` on failure.
   */
  override fun delete(id: String, businessId: String, onResult: (InventoryBatch?) -> Unit) {
    // Same flow as create, but the request body is built here from the two ids instead of being
    // passed in.
    scope.launch {
      val logTag = "$TAG"
      var delivered = false

      try {
        // Single key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // Arguments are positional here, while deleteAsync passes them by name. Changing the
        // parameter order of DeleteInventoryBatchRequest affects this call only.
        val body = DeleteInventoryBatchRequest(id, businessId)
        val client = seldaroClient
        val endPoint = url("delete")
        val resp: HttpResponse = client.post(endPoint) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(json.encodeToString(DeleteInventoryBatchRequest.serializer(), body))
        }

        val bodyText = resp.bodyAsText()

        if (bodyText.isBlank()) {
          SeldaroLogger.e(logTag, "delete: null response or payload")
          onResult(null)
          return@launch
        }

        SeldaroLogger.d(logTag, "delete: success")

        if (!resp.status.isSuccess()) {
          SeldaroLogger.e(logTag, "delete: HTTP ${resp.status.value}")
          onResult(null)
          return@launch
        }

        // The server's reply to delete is decoded as a single InventoryBatch, the same type that
        // create and update return.
        val decoded: InventoryBatch? = json.decodeFromString(bodyText)
        delivered = true
        onResult(decoded)

      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        SeldaroLogger.e(logTag, "delete failed: ${t.message}", t)
        if (!delivered) onResult(null)
      }
    }
  }

  /**
   * This function will fetch the inventory batches.
   *
   * @param request Inventory batch identification details.
   * @param onResult Completion handler with the [InventoryBatch] list or `null` on failure.
   */
  override fun retrieve(request: RetrieveInventoryBatchRequest, onResult: (List<InventoryBatch>?) -> Unit) {
    // Same flow as create, but the reply is decoded as a list.
    scope.launch {
      val logTag = "$TAG"
      var delivered = false

      try {
        // Single key per call.
        val idempotencyKey = IdempotencyKey.fresh()
         val client = seldaroClient
        val endPoint = url("retrieve")
        val resp: HttpResponse = client.post(endPoint) {
          contentType(ContentType.Application.Json)
          header("Idempotency-Key", idempotencyKey)
          setBody(json.encodeToString(RetrieveInventoryBatchRequest.serializer(), request))
        }

        val bodyText = resp.bodyAsText()

        if (bodyText.isBlank()) {
          SeldaroLogger.e(logTag, "retrieve: null response or payload")
          onResult(null)
          return@launch
        }

        SeldaroLogger.d(logTag, "retrieve: success")

        if (!resp.status.isSuccess()) {
          SeldaroLogger.e(logTag, "retrieve: HTTP ${resp.status.value}")
          onResult(null)
          return@launch
        }

        // A body of [] decodes to an empty list and is delivered as success. Only failures and a
        // JSON null body produce null.
        val decoded: List<InventoryBatch>? = json.decodeFromString(bodyText)
        delivered = true
        onResult(decoded)


      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        SeldaroLogger.e(logTag, "retrieve failed: ${t.message}", t)
        if (!delivered) onResult(null)
      }
    }
  }

  // ---- coroutine variants ----

  suspend fun createAsync(request: CreateInventoryBatchRequest): Result<InventoryBatch> {
    // Single key per call.
    val idempotencyKey = IdempotencyKey.fresh()
    // IdempotencyKey.fresh() runs above this try, so anything it throws propagates to the caller
    // instead of becoming a Result.failure. The same holds in the other three suspend variants.
    return try {
      val client = seldaroClient
      val endPoint = url("create")
      val resp: HttpResponse = client.post(endPoint) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(json.encodeToString(CreateInventoryBatchRequest.serializer(), request))
      }

      // The status code is captured once and attached to the empty-response and decode-error
      // results below.
      val code = resp.status.value
      // The read is expected to yield a Result holding the body text. A failure from it is
      // returned unchanged through onFailure, without any extra logging here.
      readCappedResponseBody(resp, TAG, "create")
        .fold(
          onSuccess = { bodyText ->
            if (!resp.status.isSuccess()) {
              SeldaroLogger.e(TAG, "create: HTTP error ($code)")
              Result.failure(apiErrorForErrorBody(code, bodyText))
            } else if (bodyText.isBlank()) {
              SeldaroLogger.e(TAG, "create: blank response body")
              // Reached only for a 2xx status with an empty or whitespace-only body, for example
              // 204 with no content, which yields ApiError.Server with the code 204.
              Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
              try {
                // The type is non-nullable, so a body of the JSON literal null throws here and
                // becomes decode_error instead of a null success.
                val decoded = json.decodeFromString<InventoryBatch>(bodyText)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(decoded)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                // The failure keeps the 2xx code, so a 200 with malformed JSON becomes
                // ApiError.Server("decode_error", ..., 200).
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
    } catch (e: CancellationException) {
      // The catch clauses are tried from top to bottom. Cancellation is rethrown first. The
      // narrower Ktor and I/O types must stay above Throwable, or they would fall into the generic
      // network_error mapping.
      throw e
    } catch (e: ResponseException) {
      // Ktor raises ResponseException for non-2xx statuses when the client validates responses. In
      // that case the status branch in the fold above is never reached, and the helper builds the
      // ApiError.
      Result.failure(apiErrorForResponseException(e, TAG, "create"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
      // Any IOException raised during connect, send or read lands here, except those a clause
      // above has already matched.
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
      // Catches everything else, including a failure to encode the request body inside setBody.
      // All such cases are reported as network_error with the exception attached.
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Same mapping as createAsync, against the "update" endpoint with UpdateInventoryBatchRequest as
   * the body.
   */
  suspend fun updateAsync(request: UpdateInventoryBatchRequest): Result<InventoryBatch> {
    // Single key per call.
    val idempotencyKey = IdempotencyKey.fresh()
    return try {
      val client = seldaroClient
      val endPoint = url("update")
      val resp: HttpResponse = client.post(endPoint) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(json.encodeToString(UpdateInventoryBatchRequest.serializer(), request))
      }

      val code = resp.status.value
      readCappedResponseBody(resp, TAG, "update")
        .fold(
          onSuccess = { bodyText ->
            if (!resp.status.isSuccess()) {
              SeldaroLogger.e(TAG, "update: HTTP error ($code)")
              Result.failure(apiErrorForErrorBody(code, bodyText))
            } else if (bodyText.isBlank()) {
              SeldaroLogger.e(TAG, "update: blank response body")
              Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
              try {
                // A JSON null body is a decode_error here, as in createAsync.
                val decoded = json.decodeFromString<InventoryBatch>(bodyText)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(decoded)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, "update"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Same mapping as createAsync. The request body is built inside the try, so a failure while
   * constructing it becomes a network_error result.
   */
  suspend fun deleteAsync(id: String, businessId: String): Result<InventoryBatch> {
    // Single key per call.
    val idempotencyKey = IdempotencyKey.fresh()
    return try {
      // Named arguments make this call independent of the constructor's parameter order.
      val body = DeleteInventoryBatchRequest(
        businessId = businessId,
        id = id,
      )

      val client = seldaroClient
      val endPoint = url("delete")
      val resp: HttpResponse = client.post(endPoint) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(json.encodeToString(DeleteInventoryBatchRequest.serializer(), body))
      }

      val code = resp.status.value
      readCappedResponseBody(resp, TAG, "delete")
        .fold(
          onSuccess = { bodyText ->
            if (!resp.status.isSuccess()) {
              SeldaroLogger.e(TAG, "delete: HTTP error ($code)")
              Result.failure(apiErrorForErrorBody(code, bodyText))
            } else if (bodyText.isBlank()) {
              SeldaroLogger.e(TAG, "delete: blank response body")
              Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
              try {
                // The delete reply must decode to one InventoryBatch, or the call fails with
                // decode_error.
                val decoded = json.decodeFromString<InventoryBatch>(bodyText)
                SeldaroLogger.d(TAG, "delete: success")
                Result.success(decoded)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, "delete"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

  /**
   * Same mapping as createAsync, except that success carries a list.
   */
  suspend fun retrieveAsync(request: RetrieveInventoryBatchRequest): Result<List<InventoryBatch>> {
    // Single key per call.
    val idempotencyKey = IdempotencyKey.fresh()
    return try {
      val client = seldaroClient
      val endPoint = url("retrieve")
      val resp: HttpResponse = client.post(endPoint) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(json.encodeToString(RetrieveInventoryBatchRequest.serializer(), request))
      }

      val code = resp.status.value
      readCappedResponseBody(resp, TAG, "retrieve")
        .fold(
          onSuccess = { bodyText ->
            if (!resp.status.isSuccess()) {
              SeldaroLogger.e(TAG, "retrieve: HTTP error ($code)")
              Result.failure(apiErrorForErrorBody(code, bodyText))
            } else if (bodyText.isBlank()) {
              SeldaroLogger.e(TAG, "retrieve: blank response body")
              Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            } else {
              try {
                // A body of [] decodes to an empty list and returns success. A body of the JSON
                // literal null fails as decode_error because the list type is non-nullable.
                val decoded = json.decodeFromString<List<InventoryBatch>>(bodyText)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(decoded)
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
              }
            }
          },
          onFailure = { Result.failure(it) },
        )
    } catch (e: CancellationException) {
      throw e
    } catch (e: ResponseException) {
      Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
      // This is the last fallback, so the Result always carries a failure here rather than letting
      // the exception escape, except for cancellation.
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

}
