package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.admin.network.UpdateUserProfileRequest
import com.seldaro.core.feature.auth.network.AuthResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class AuthNetwork : BaseNetwork() {
	companion object {
		/**
		 * This needs Koin to be started with an AuthNetwork binding, or get() throws.
		 */
		fun shared(): AuthNetwork = KoinPlatform.getKoin().get()
	}

	/**
	 * Updates the user's profile. Sends [UpdateUserProfileRequest] as JSON via POST with a fresh
	 * idempotency key and decodes the reply as [AuthResponse]; failures become [ApiError]s.
	 */
	suspend fun updateProfileAsync(request: UpdateUserProfileRequest): Result<AuthResponse> {
		val idempotencyKey = IdempotencyKey.fresh()
		val tag = "AuthNetwork"
		val label = "updateProfile"
		val json = decoder
		try {
			val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "UPDATE_PROFILE")
			val response = seldaroClient.post {
				method = HttpMethod.Post
				url(endpoint)
				contentType(ContentType.Application.Json)
				header("Idempotency-Key", idempotencyKey)
				setBody(request)
			}
			val status = response.status.value
			// The body is read before the status check so a non-2xx reply can still be mapped from
			// its error body. A read failure returns at once.
			val body = readCappedResponseBody(response, tag, label).getOrElse { return Result.failure(it) }
			if (!response.status.isSuccess()) {
				SeldaroLogger.e(tag, "$label: HTTP error ($status)")
				return Result.failure(apiErrorForErrorBody(status, body))
			}
			// An empty 2xx body becomes "empty_response" rather than a decode error.
			if (body.isBlank()) {
				SeldaroLogger.e(tag, "$label: blank response body")
				return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
			}
			try {
				val decoded = json.decodeFromString<AuthResponse>(body)
				SeldaroLogger.d(tag, "$label: success")
				return Result.success(decoded)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				SeldaroLogger.e(tag, "$label: 2xx body failed to decode: ${e.message}", e)
				return Result.failure(
					ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
				)
			}
		} catch (e: CancellationException) {
			throw e
		} catch (e: ResponseException) {
			return Result.failure(apiErrorForResponseException(e, tag, label))
		} catch (e: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$label timed out: ${e.message}", e)
			return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
		} catch (e: IOException) {
			SeldaroLogger.e(tag, "$label I/O error: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
		} catch (e: Throwable) {
			SeldaroLogger.e(tag, "$label failed: ${e.message}", e)
			return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
		}
	}
}
