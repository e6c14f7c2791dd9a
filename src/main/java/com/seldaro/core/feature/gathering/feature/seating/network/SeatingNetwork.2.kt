package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/** Seating API network (shared singleton resolved via [shared]). */
class SeatingNetwork(
	private val client: HttpClient,
	private val json: Json,
) {

	companion object {
		fun shared(): SeatingNetwork {
			// Touches SeldaroKoin so it is initialised before resolving from the root scope.
			SeldaroKoin
			return KoinPlatform.getKoin().get<SeatingNetwork>()
		}
	}

	/**
	 * Creates a seating plan.
	 *
	 * @param request The request body sent to the create endpoint.
	 * @return [SeatingResponse].
	 */
	suspend fun createAsync(
		request: CreateSeatingRequest?,
	): Result<SeatingResponse> {
		val tag = "SeatingNetwork"
		val operation = "create"
		// Fresh key sent with the request as the Idempotency-Key header.
		val idempotencyKey: String = IdempotencyKey.fresh()

		val result: Result<SeatingResponse> = try {
			run body@{
				val response: HttpResponse = client.post {
					method = HttpMethod.Post
					url(SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", "/create"))
					contentType(ContentType.Application.Json)
					header("Idempotency-Key", idempotencyKey)
					setBody(request)
				}
				val status = response.status.value
				// The body is read before the status check so that error responses can hand their
				// text to apiErrorForErrorBody. A failed capped read ends the call with that
				// read's own failure.
				val raw = response
					.readCappedResponseBody(tag, operation)
					.getOrElse { return@body Result.failure(it) }
				if (!response.status.isSuccess()) {
					SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
					return@body Result.failure(
						apiErrorForErrorBody(status = status, body = raw),
					)
				}
				// A blank 2xx body is reported as empty_response instead of being handed to the
				// decoder.
				if (raw.isBlank()) {
					SeldaroLogger.e(tag, "$operation: blank response body")
					return@body Result.failure(
						ApiError.Server(
							code = "empty_response",
							message = "Server returned empty response",
							status = status,
						),
					)
				}
				// CancellationException is rethrown here because the generic Exception branch
				// below would otherwise turn a cancelled decode into a decode_error.
				try {
					Result.success(
						json.decodeFromString<SeatingResponse>(raw)
							.also { SeldaroLogger.d(tag, "$operation: success") },
					)
				} catch (error: CancellationException) {
					throw error
				} catch (error: Exception) {
					SeldaroLogger.e(
						tag,
						"$operation: 2xx body failed to decode: ${error.message}",
						error,
					)
					Result.failure(
						ApiError.Server(
							code = "decode_error",
							message = "Response could not be decoded: ${error.message}",
							status = status,
						),
					)
				}
			}
		} catch (exception: CancellationException) {
			// Preserve structured-concurrency cancellation; never collapse it into ApiError.
			throw exception
		} catch (exception: ResponseException) {
			Result.failure(exception.apiErrorForResponseException(tag, operation))
		} catch (exception: HttpRequestTimeoutException) {
			SeldaroLogger.e(tag, "$operation timed out: ${exception.message}", exception)
			Result.failure(
				ApiError.Timeout(
					message = exception.message ?: "Request timed out",
					cause = exception,
				),
			)
		} catch (exception: IOException) {
			SeldaroLogger.e(tag, "$operation I/O error: ${exception.message}", exception)
			Result.failure(
				ApiError.Network(
					code = "network_error",
					message = exception.message ?: "Network I/O error",
					cause = exception,
				),
			)
		} catch (exception: Throwable) {
			SeldaroLogger.e(tag, "$operation failed: ${exception.message}", exception)
			Result.failure(
				ApiError.Network(
					code = "network_error",
					message = exception.message ?: "Network request failed",
					cause = exception,
				),
			)
		}

		// This runs on successfully decoded bodies too, so a 2xx envelope that carries an error
		// status still becomes a failure. A blank message is passed on as null.
		return result.failOnErrorEnvelope(
			tag = tag,
			operation = operation,
			envelopeStatus = { it.status },
			envelopeMessage = { it.message.ifBlank { null } },
		)
	}

}
