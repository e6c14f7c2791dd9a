/*
 * Sends task and subtask operations to the REST API as JSON POSTs to paths under "/api/task/",
 * each with a fresh Idempotency-Key header. There are two styles. The callback methods log any
 * failure and hand null to onResult. The Async methods return a Result that carries an ApiError of
 * a specific kind. Every request goes through the computed client property, so an injected
 * HttpClient replaces seldaroClient for the whole instance. Each catch chain rethrows
 * CancellationException first, so cancelling the calling coroutine stops the request instead of
 * turning into a null or failure result.
 */
package com.seldaro.communication.task.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.task.network.AddSubtaskRequest
import com.seldaro.core.feature.task.network.CreateTaskRequest
import com.seldaro.core.feature.task.network.DeleteSubtaskRequest
import com.seldaro.core.feature.task.network.RetrieveTaskRequest
import com.seldaro.core.feature.task.network.TaskListResponse
import com.seldaro.core.feature.task.network.TaskResponse
import com.seldaro.core.feature.task.network.UpdateSubtaskRequest
import com.seldaro.core.feature.task.network.UpdateTaskRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

import kotlinx.serialization.builtins.nullable

/**
 * The no-argument primary constructor is what the Koin lookup in shared() can build. Such an
 * instance never has an override.
 */
class TaskNetwork() : BaseNetwork(), ITaskNetwork {

	/**
	 * Set only by the secondary constructor; while null, every request goes through seldaroClient.
	 */
	private var clientOverride: HttpClient? = null

	/**
	 * A client passed here is used for every request made by this instance, including both the
	 * callback and the Result-returning methods.
	 */
	constructor(client: HttpClient) : this() {
		clientOverride = client
	}

	/**
	 * Re-read on each access, so without an override the current seldaroClient is used rather than
	 * one captured at construction.
	 */
	private val client: HttpClient
		get() = clientOverride ?: seldaroClient

	/**
	 * A null passed to onResult can mean a blank body, a non-2xx status, a thrown error, or a body
	 * that decodes to JSON null. Callers cannot tell these cases apart.
	 */
	override suspend fun create(request: CreateTaskRequest?, onResult: (TaskResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "create")
		// Declared outside the try so the success callback at the end runs after the catch blocks,
		// not inside them.
		var parsed: TaskResponse? = null
		try {
			val response = client.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val text = response.bodyAsText()
			// The blank check comes before the status check. A 500 with an empty body is therefore
			// logged as a blank-body warning, not as an HTTP error. postForTask checks in the
			// opposite order.
			if (text.isBlank()) {
				SeldaroLogger.w(TAG, "create: blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			// The nullable serializer accepts a literal null body, for example "null" with status
			// 200, and passes null on without throwing.
			parsed = decoder.decodeFromString(TaskResponse.serializer().nullable, text)
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
			onResult(null)
			return
		}
		onResult(parsed)
	}

	/**
	 * Follows the same blank, status, decode sequence as create, but posts to "list" and decodes a
	 * TaskListResponse.
	 */
	override suspend fun retrieve(request: RetrieveTaskRequest?, onResult: (TaskListResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "list")
		var parsed: TaskListResponse? = null
		try {
			val response = client.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val text = response.bodyAsText()
			if (text.isBlank()) {
				SeldaroLogger.w(TAG, "retrieve: blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			parsed = decoder.decodeFromString(TaskListResponse.serializer().nullable, text)
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
			onResult(null)
			return
		}
		onResult(parsed)
	}

	/**
	 * Identical to create except for the "update" endpoint and the request type.
	 */
	override suspend fun update(request: UpdateTaskRequest?, onResult: (TaskResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "update")
		var parsed: TaskResponse? = null
		try {
			val response = client.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				setBody(request)
			}
			val text = response.bodyAsText()
			if (text.isBlank()) {
				SeldaroLogger.w(TAG, "update: blank response body")
				onResult(null)
				return
			}
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			parsed = decoder.decodeFromString(TaskResponse.serializer().nullable, text)
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
			onResult(null)
			return
		}
		onResult(parsed)
	}

	/**
	 * The id travels as a URL query parameter and no body is set. The JSON content type header is
	 * still sent.
	 */
	override suspend fun delete(id: String, onResult: (TaskResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "delete")
		var parsed: TaskResponse? = null
		try {
			val httpResponse = client.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				parameter("id", id)
			}
			val text = httpResponse.bodyAsText()
			if (text.isBlank()) {
				SeldaroLogger.w(TAG, "delete: blank response body")
				onResult(null)
				return
			}
			if (!httpResponse.status.isSuccess()) {
				SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
				onResult(null)
				return
			}
			// An undecodable 2xx body still counts as a successful delete.
			parsed = runCatching {
				decoder.decodeFromString(TaskResponse.serializer(), text)
			}.getOrNull()
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
			onResult(null)
			return
		}
		// A 2xx response with a non-blank body always yields a non-null value here. For example, a
		// body that fails to decode becomes an empty TaskResponse(). Null means only a blank body,
		// a non-2xx status or a thrown error.
		onResult(parsed ?: TaskResponse())
	}

	/**
	 * The three subtask operations pass a builder lambda that sets the request as the body.
	 * postForTask supplies the endpoint, headers and error handling.
	 */
	override suspend fun addSubtask(request: AddSubtaskRequest?, onResult: (TaskResponse?) -> Unit) {
		onResult(postForTask("addSubtask", "subtask/add") { setBody(request) })
	}

	override suspend fun updateSubtask(request: UpdateSubtaskRequest?, onResult: (TaskResponse?) -> Unit) {
		onResult(postForTask("updateSubtask", "subtask/update") { setBody(request) })
	}

	override suspend fun deleteSubtask(request: DeleteSubtaskRequest?, onResult: (TaskResponse?) -> Unit) {
		onResult(postForTask("deleteSubtask", "subtask/delete") { setBody(request) })
	}

	/**
	 * method is used only as a label in log messages. name is the endpoint suffix appended under
	 * "/api/task/". Returns the decoded task, or null on any failure, instead of calling a
	 * callback.
	 */
	private suspend fun postForTask(
		method: String,
		name: String,
		body: HttpRequestBuilder.() -> Unit
	): TaskResponse? {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", name)
		return try {
			val response = client.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", IdempotencyKey.fresh())
				// The caller's lambda runs after the content type and idempotency key are set, so
				// it builds on those defaults.
				body()
			}
			val text = response.bodyAsText()
			// The status is checked before blankness, so a non-2xx response with an empty body is
			// logged as an HTTP error.
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(TAG, "$method: HTTP ${response.status.value}")
				return null
			}
			if (text.isBlank()) {
				SeldaroLogger.w(TAG, "$method: blank response body")
				return null
			}
			// Uses the non-nullable serializer. A literal null body throws here and is turned into
			// a null return by the catch below.
			decoder.decodeFromString(TaskResponse.serializer(), text)
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (t: Throwable) {
			// Decode errors and transport errors end up here alike, so the log message is the only
			// place the cause is kept.
			SeldaroLogger.e(TAG, "$method failed: ${t.message}", t)
			null
		}
	}

	/** Typed-error variant of [create]: yields the decoded response or an [ApiError] failure. */
	suspend fun createAsync(request: CreateTaskRequest?): Result<TaskResponse> {
		val operation = "create"
		// Generated before the try, so a failure in IdempotencyKey.fresh() propagates to the
		// caller instead of becoming a Result.failure. One key is used per call.
		val idempotencyKey = IdempotencyKey.fresh()
		return try {
			// Built inside the try, so an error while resolving the endpoint falls through to the
			// final catch as a network_error failure.
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "create")
			val response = client.preparePost(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}.execute()
			val statusCode = response.status.value
			// readCappedResponseBody returns a Result. A read failure is returned as-is through a
			// non-local return, which skips all status handling below.
			val text = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
			// On 2xx, a blank body fails with ApiError.Server code "empty_response". For example,
			// a 204 with no content gives httpCode 204. A body that cannot be decoded fails with
			// "decode_error" and the same status.
			if (response.status.isSuccess()) {
				if (text.isBlank()) {
					SeldaroLogger.e(TAG, "$operation: blank response body")
					return Result.failure(
						ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode)
					)
				}
				// CancellationException is an Exception, so it is rethrown before the decodeError
				// catch can wrap it as a decode failure.
				try {
					val decoded = decoder.decodeFromString(TaskResponse.serializer(), text)
					SeldaroLogger.d(TAG, "$operation: success")
					return Result.success(decoded)
				} catch (cancel: CancellationException) {
					throw cancel
				} catch (decodeError: Exception) {
					SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${decodeError.message}", decodeError)
					return Result.failure(
						ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = statusCode)
					)
				}
			}
			// Only non-2xx statuses reach this line. apiErrorForErrorBody builds the failure from
			// the status code and the capped body text.
			SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
			Result.failure(apiErrorForErrorBody(statusCode, text))
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (responseError: ResponseException) {
			Result.failure(apiErrorForResponseException(responseError, TAG, operation))
		} catch (timeoutError: HttpRequestTimeoutException) {
			SeldaroLogger.e(TAG, "$operation timed out: ${timeoutError.message}", timeoutError)
			Result.failure(ApiError.Timeout(message = timeoutError.message ?: "Request timed out", cause = timeoutError))
		} catch (ioError: IOException) {
			SeldaroLogger.e(TAG, "$operation I/O error: ${ioError.message}", ioError)
			Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
			Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
		}
	}

	/** Typed-error variant of [retrieve]: yields the decoded list or an [ApiError] failure. */
	suspend fun retrieveAsync(request: RetrieveTaskRequest?): Result<TaskListResponse> {
		// Handles outcomes the same way as createAsync, but posts to "list" and decodes a
		// TaskListResponse.
		val operation = "retrieve"
		val idempotencyKey = IdempotencyKey.fresh()
		return try {
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "list")
			val response = client.preparePost(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}.execute()
			val statusCode = response.status.value
			val text = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
			if (response.status.isSuccess()) {
				if (text.isBlank()) {
					SeldaroLogger.e(TAG, "$operation: blank response body")
					return Result.failure(
						ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode)
					)
				}
				try {
					val decoded = decoder.decodeFromString(TaskListResponse.serializer(), text)
					SeldaroLogger.d(TAG, "$operation: success")
					return Result.success(decoded)
				} catch (cancel: CancellationException) {
					throw cancel
				} catch (decodeError: Exception) {
					SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${decodeError.message}", decodeError)
					return Result.failure(
						ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = statusCode)
					)
				}
			}
			SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
			Result.failure(apiErrorForErrorBody(statusCode, text))
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (responseError: ResponseException) {
			Result.failure(apiErrorForResponseException(responseError, TAG, operation))
		} catch (timeoutError: HttpRequestTimeoutException) {
			SeldaroLogger.e(TAG, "$operation timed out: ${timeoutError.message}", timeoutError)
			Result.failure(ApiError.Timeout(message = timeoutError.message ?: "Request timed out", cause = timeoutError))
		} catch (ioError: IOException) {
			SeldaroLogger.e(TAG, "$operation I/O error: ${ioError.message}", ioError)
			Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
			Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
		}
	}

	/** Typed-error variant of [update]: yields the decoded response or an [ApiError] failure. */
	suspend fun updateAsync(request: UpdateTaskRequest?): Result<TaskResponse> {
		// Handles outcomes the same way as createAsync against the "update" endpoint.
		val operation = "update"
		val idempotencyKey = IdempotencyKey.fresh()
		return try {
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "update")
			val response = client.preparePost(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}.execute()
			val statusCode = response.status.value
			val text = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
			if (response.status.isSuccess()) {
				if (text.isBlank()) {
					SeldaroLogger.e(TAG, "$operation: blank response body")
					return Result.failure(
						ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode)
					)
				}
				try {
					val decoded = decoder.decodeFromString(TaskResponse.serializer(), text)
					SeldaroLogger.d(TAG, "$operation: success")
					return Result.success(decoded)
				} catch (cancel: CancellationException) {
					throw cancel
				} catch (decodeError: Exception) {
					SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${decodeError.message}", decodeError)
					return Result.failure(
						ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = statusCode)
					)
				}
			}
			SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
			Result.failure(apiErrorForErrorBody(statusCode, text))
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (responseError: ResponseException) {
			Result.failure(apiErrorForResponseException(responseError, TAG, operation))
		} catch (timeoutError: HttpRequestTimeoutException) {
			SeldaroLogger.e(TAG, "$operation timed out: ${timeoutError.message}", timeoutError)
			Result.failure(ApiError.Timeout(message = timeoutError.message ?: "Request timed out", cause = timeoutError))
		} catch (ioError: IOException) {
			SeldaroLogger.e(TAG, "$operation I/O error: ${ioError.message}", ioError)
			Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
			Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
		}
	}

	/** Typed-error variant of [delete]: yields the decoded response or an [ApiError] failure. */
	suspend fun deleteAsync(id: String): Result<TaskResponse> {
		// Unlike delete, a blank or undecodable 2xx response here is a failure, not an empty
		// TaskResponse. The id is sent as a query parameter, as in delete.
		val operation = "delete"
		val idempotencyKey = IdempotencyKey.fresh()
		return try {
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/task/", "delete")
			val response = client.preparePost(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				parameter("id", id)
			}.execute()
			val statusCode = response.status.value
			val text = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
			if (response.status.isSuccess()) {
				if (text.isBlank()) {
					SeldaroLogger.e(TAG, "$operation: blank response body")
					return Result.failure(
						ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode)
					)
				}
				try {
					val decoded = decoder.decodeFromString(TaskResponse.serializer(), text)
					SeldaroLogger.d(TAG, "$operation: success")
					return Result.success(decoded)
				} catch (cancel: CancellationException) {
					throw cancel
				} catch (decodeError: Exception) {
					SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${decodeError.message}", decodeError)
					return Result.failure(
						ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeError.message}", httpCode = statusCode)
					)
				}
			}
			SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
			Result.failure(apiErrorForErrorBody(statusCode, text))
		} catch (cancel: CancellationException) {
			throw cancel
		} catch (responseError: ResponseException) {
			Result.failure(apiErrorForResponseException(responseError, TAG, operation))
		} catch (timeoutError: HttpRequestTimeoutException) {
			SeldaroLogger.e(TAG, "$operation timed out: ${timeoutError.message}", timeoutError)
			Result.failure(ApiError.Timeout(message = timeoutError.message ?: "Request timed out", cause = timeoutError))
		} catch (ioError: IOException) {
			SeldaroLogger.e(TAG, "$operation I/O error: ${ioError.message}", ioError)
			Result.failure(ApiError.Network(code = "network_error", message = ioError.message ?: "Network I/O error", cause = ioError))
		} catch (t: Throwable) {
			SeldaroLogger.e(TAG, "$operation failed: ${t.message}", t)
			Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
		}
	}

	companion object {

		/**
		 * Log tag used by every method in this class.
		 */
		private const val TAG = "TaskNetwork"

		/**
		 * Resolves the instance through SeldaroKoin on each call. Whether repeated calls return
		 * the same object depends on how TaskNetwork is registered there.
		 */
		fun shared(): TaskNetwork = SeldaroKoin.get<TaskNetwork>()
	}
}
