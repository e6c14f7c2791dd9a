package com.seldaro.commerce.feature.wishlist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.wishlist.network.DeleteWishlistRequest
import com.seldaro.core.feature.wishlist.network.WishlistResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

// Wishlist network layer: sends requests through the shared `seldaroClient`, reads the
// body with a size cap, decodes it with the shared `AppJson` and maps each failure to a
// typed `ApiError` inside a `Result`.
class WishlistNetwork : IWishlistNetwork {

	private val json = AppJson.json

	override suspend fun deleteAsync(request: DeleteWishlistRequest?): Result<WishlistResponse> {
		// Client-supplied transport replay key (Idempotency-Key).
		val idempotencyKey = IdempotencyKey.fresh()
		val tag = "WishlistNetwork"
		val operation = "delete"
		return try {
			val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/wishlist/", "DELETE")
			val response = seldaroClient.post(endpoint) {
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val statusCode = response.status.value
			// The body is read before the status check so error responses can feed
			// apiErrorForErrorBody. A failed read returns its own failure straight from
			// deleteAsync.
			val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
				return Result.failure(apiErrorForErrorBody(statusCode, body))
			}
			// A blank 2xx body is reported as empty_response instead of going to the decoder.
			if (body.isBlank()) {
				SeldaroLogger.e(tag, "$operation: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
			}
			try {
				val decoded = json.decodeFromString<WishlistResponse>(body)
				SeldaroLogger.d(tag, "$operation: success")
				Result.success(decoded)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
				Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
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

	companion object {
		/** Process-wide instance resolved from the Koin root scope. */
		fun shared(): WishlistNetwork = KoinPlatform.getKoin().get()
	}
}
