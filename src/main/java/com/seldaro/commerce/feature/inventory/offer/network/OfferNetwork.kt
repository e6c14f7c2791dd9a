/*
 * Sends offer retrieve, create, update and delete requests as JSON POSTs to the store offer REST
 * endpoint and hands back the decoded reply. Each operation comes in two forms. The callback form
 * reports every failure as a single null. The Async form returns a Result whose failure is an
 * ApiError. Both forms resolve the URL from SeldaroConfig, attach a newly made Idempotency-Key
 * header, post through the shared seldaroClient and decode with the shared AppJson instance.
 * Cancellation is always rethrown so that coroutine cancellation still propagates. Neither form
 * keeps state between calls apart from the json field.
 */
package com.seldaro.commerce.feature.inventory.offer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.offer.network.CreateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.CreateOfferResponse
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferRequest
import com.seldaro.core.feature.inventory.offer.network.DeleteOfferResponse
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferRequest
import com.seldaro.core.feature.inventory.offer.network.RetrieveOfferResponse
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferRequest
import com.seldaro.core.feature.inventory.offer.network.UpdateOfferResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Every method is a suspend function. The only member state is the json field, which is read-only.
 */
class OfferNetwork: IOfferNetwork {
	/**
	 * This is the shared AppJson decoder, so unknown-key and leniency settings come from that
	 * configuration and not from this class.
	 */
	val json = AppJson.json

	/**
	 * Calls onResult at most once. It passes null for a blank body, a non-2xx status or any thrown
	 * failure, and passes the decoded value otherwise.
	 */
	override suspend fun retrieve(request: RetrieveOfferRequest, onResult: (RetrieveOfferResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "RETRIEVE_OFFER")
		// Tracks whether onResult has already received a decoded value. If the callback itself
		// throws, the catch below must not call it a second time with null.
		var delivered = false
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				// IdempotencyKey.fresh() runs on each call, so two calls with an identical request
				// send different keys.
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val payload = response.bodyAsText()
			// The blank check runs before the status check. A non-2xx reply with an empty body
			// therefore takes this branch and logs the "null response or payload" message instead
			// of the HTTP status.
			if (payload.isBlank()) {
				SeldaroLogger.e("OfferNetwork", "retrieve: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("OfferNetwork", "retrieve: success")
			// A non-2xx reply that does carry a body is dropped here without being decoded, so the
			// caller only sees null.
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e("OfferNetwork", "retrieve: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			// Decodes into the nullable type, so a body that decodes to null reaches onResult as
			// null with delivered set to true.
			val decoded = json.decodeFromString<RetrieveOfferResponse?>(payload)
			// Set before the callback runs so that an exception thrown inside onResult is only
			// logged and does not also trigger onResult(null).
			delivered = true
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (t: Throwable) {
			SeldaroLogger.e("OfferNetwork", "retrieve failed: ${t.message}", t)
			if (!delivered) onResult(null)
		}
	}

	/**
	 * Same flow as retrieve, with the CREATE_OFFER endpoint key and the CreateOfferResponse type.
	 */
	override suspend fun create(request: CreateOfferRequest, onResult: (CreateOfferResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "CREATE_OFFER")
		var delivered = false
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val payload = response.bodyAsText()
			if (payload.isBlank()) {
				SeldaroLogger.e("OfferNetwork", "create: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("OfferNetwork", "create: success")
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e("OfferNetwork", "create: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			val decoded = json.decodeFromString<CreateOfferResponse?>(payload)
			delivered = true
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (t: Throwable) {
			SeldaroLogger.e("OfferNetwork", "create failed: ${t.message}", t)
			if (!delivered) onResult(null)
		}
	}

	/**
	 * Same flow as retrieve, with the UPDATE_OFFER endpoint key and the UpdateOfferResponse type.
	 */
	override suspend fun update(request: UpdateOfferRequest, onResult: (UpdateOfferResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "UPDATE_OFFER")
		var delivered = false
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val payload = response.bodyAsText()
			if (payload.isBlank()) {
				SeldaroLogger.e("OfferNetwork", "update: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("OfferNetwork", "update: success")
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e("OfferNetwork", "update: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			val decoded = json.decodeFromString<UpdateOfferResponse?>(payload)
			delivered = true
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (t: Throwable) {
			SeldaroLogger.e("OfferNetwork", "update failed: ${t.message}", t)
			if (!delivered) onResult(null)
		}
	}

	/**
	 * Same flow as retrieve, with the DELETE_OFFER endpoint key and the DeleteOfferResponse type.
	 */
	override suspend fun delete(request: DeleteOfferRequest, onResult: (DeleteOfferResponse?) -> Unit) {
		val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "DELETE_OFFER")
		var delivered = false
		try {
			val idempotencyKey = IdempotencyKey.fresh()
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val payload = response.bodyAsText()
			if (payload.isBlank()) {
				SeldaroLogger.e("OfferNetwork", "delete: null response or payload")
				onResult(null)
				return
			}
			SeldaroLogger.d("OfferNetwork", "delete: success")
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e("OfferNetwork", "delete: HTTP ${response.status.value}")
				onResult(null)
				return
			}
			val decoded = json.decodeFromString<DeleteOfferResponse?>(payload)
			delivered = true
			onResult(decoded)
		} catch (e: CancellationException) {
			throw e
		} catch (t: Throwable) {
			SeldaroLogger.e("OfferNetwork", "delete failed: ${t.message}", t)
			if (!delivered) onResult(null)
		}
	}

	/**
	 * Returns success only for a 2xx status with a non-blank body that decodes. Every other
	 * outcome becomes Result.failure, and cancellation is the only exception that escapes.
	 */
	suspend fun retrieveAsync(request: RetrieveOfferRequest): Result<RetrieveOfferResponse> {
		val tag = "OfferNetwork"
		val action = "retrieve"
		// The key is made outside the try, and one request attempt within this call uses it.
		val idempotencyKey = IdempotencyKey.fresh()
		try {
			// The URL is resolved inside the try, so a configuration failure here is reported as a
			// network_error failure and is not thrown.
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "RETRIEVE_OFFER")
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val status = response.status.value
			// Reads the body through the capped reader, which returns a Result instead of throwing
			// for its own read failures.
			val payloadResult = response.readCappedResponseBody(tag, action)
			// A failed body read is forwarded unchanged and ends the call before the status is
			// examined.
			payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
			val payload = payloadResult.getOrThrow()
			// Unlike the callback form, the status is checked before blankness. For example, a 404
			// with an empty body reaches apiErrorForErrorBody(404, "") and not the empty_response
			// branch.
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e(tag, "$action: HTTP error ($status)")
				return Result.failure(apiErrorForErrorBody(status, payload))
			}
			// Only a 2xx reaches this point. A 200 whose body is whitespace becomes
			// ApiError.Server with code empty_response and status 200.
			if (payload.isBlank()) {
				SeldaroLogger.e(tag, "$action: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
			}
			// Decoding has its own try so that a malformed 2xx body is reported as decode_error
			// with the real status, instead of falling through to the outer network_error handler.
			return try {
				val body = json.decodeFromString<RetrieveOfferResponse>(payload)
				SeldaroLogger.d(tag, "$action: success")
				Result.success(body)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
				Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			return Result.failure(apiErrorForResponseException(e, tag, action))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
			return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (t: Throwable) {
			SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
			return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
		}
	}

	/**
	 * Same branches and error codes as retrieveAsync, with the CREATE_OFFER endpoint key and the
	 * CreateOfferResponse type.
	 */
	suspend fun createAsync(request: CreateOfferRequest): Result<CreateOfferResponse> {
		val tag = "OfferNetwork"
		val action = "create"
		val idempotencyKey = IdempotencyKey.fresh()
		try {
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "CREATE_OFFER")
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val status = response.status.value
			val payloadResult = response.readCappedResponseBody(tag, action)
			payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
			val payload = payloadResult.getOrThrow()
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e(tag, "$action: HTTP error ($status)")
				return Result.failure(apiErrorForErrorBody(status, payload))
			}
			if (payload.isBlank()) {
				SeldaroLogger.e(tag, "$action: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
			}
			return try {
				val body = json.decodeFromString<CreateOfferResponse>(payload)
				SeldaroLogger.d(tag, "$action: success")
				Result.success(body)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
				Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			return Result.failure(apiErrorForResponseException(e, tag, action))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
			return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (t: Throwable) {
			SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
			return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
		}
	}

	/**
	 * Same branches and error codes as retrieveAsync, with the UPDATE_OFFER endpoint key and the
	 * UpdateOfferResponse type.
	 */
	suspend fun updateAsync(request: UpdateOfferRequest): Result<UpdateOfferResponse> {
		val tag = "OfferNetwork"
		val action = "update"
		val idempotencyKey = IdempotencyKey.fresh()
		try {
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "UPDATE_OFFER")
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val status = response.status.value
			val payloadResult = response.readCappedResponseBody(tag, action)
			payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
			val payload = payloadResult.getOrThrow()
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e(tag, "$action: HTTP error ($status)")
				return Result.failure(apiErrorForErrorBody(status, payload))
			}
			if (payload.isBlank()) {
				SeldaroLogger.e(tag, "$action: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
			}
			return try {
				val body = json.decodeFromString<UpdateOfferResponse>(payload)
				SeldaroLogger.d(tag, "$action: success")
				Result.success(body)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
				Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			return Result.failure(apiErrorForResponseException(e, tag, action))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
			return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (t: Throwable) {
			SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
			return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
		}
	}

	/**
	 * Same branches and error codes as retrieveAsync, with the DELETE_OFFER endpoint key and the
	 * DeleteOfferResponse type.
	 */
	suspend fun deleteAsync(request: DeleteOfferRequest): Result<DeleteOfferResponse> {
		val tag = "OfferNetwork"
		val action = "delete"
		val idempotencyKey = IdempotencyKey.fresh()
		try {
			val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/offer/", "DELETE_OFFER")
			val response = seldaroClient.post(url) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val status = response.status.value
			val payloadResult = response.readCappedResponseBody(tag, action)
			payloadResult.exceptionOrNull()?.let { return Result.failure(it) }
			val payload = payloadResult.getOrThrow()
			if (response.status.isSuccess().not()) {
				SeldaroLogger.e(tag, "$action: HTTP error ($status)")
				return Result.failure(apiErrorForErrorBody(status, payload))
			}
			if (payload.isBlank()) {
				SeldaroLogger.e(tag, "$action: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
			}
			return try {
				val body = json.decodeFromString<DeleteOfferResponse>(payload)
				SeldaroLogger.d(tag, "$action: success")
				Result.success(body)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
				Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			return Result.failure(apiErrorForResponseException(e, tag, action))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
			return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (t: Throwable) {
			SeldaroLogger.e(tag, "$action failed: ${t.message}", t)
			return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
		}
	}

	/**
	 * Each call to shared() asks Koin again, so it fails if no OfferNetwork definition has been
	 * registered when it is first used.
	 */
	companion object {
		// Resolves the singleton from Koin's root scope.
		fun shared(): OfferNetwork = KoinPlatform.getKoin().get()
	}
}
