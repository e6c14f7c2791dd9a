/*
 * Sends profile-related requests as JSON POSTs over the shared Ktor client and decodes the replies
 * with the inherited decoder. Each operation, fetching the user and updating the profile, comes in
 * two styles. The callback style reports every failure as a null passed to onResult. The Result
 * style maps each failure to a typed ApiError. Every call builds its endpoint from SeldaroConfig
 * and attaches a new Idempotency-Key header, and both styles rethrow coroutine cancellation
 * instead of reporting it.
 */
package com.seldaro.communication.profile.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auth.network.GetUserRequest
import com.seldaro.core.feature.auth.network.GetUserResponse
import com.seldaro.core.feature.profile.network.UpdateProfileRequest
import com.seldaro.core.feature.profile.network.UpdateProfileResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Needs no constructor arguments. The client and decoder it uses come from BaseNetwork.
 */
class ProfileNetwork : BaseNetwork(), IProfileNetwork {
    companion object {
        /**
         * Resolves the instance from the global Koin container, so Koin must be started and
         * ProfileNetwork registered before this is called; otherwise the lookup throws.
         */
        fun shared(): ProfileNetwork = KoinPlatform.getKoin().get<ProfileNetwork>()
    }

    /**
     * Invokes onResult exactly once on each path it can complete: with null for a blank body, a
     * non-2xx status or any non-cancellation exception, and with the decoded value otherwise.
     */
    override suspend fun retrieve(request: GetUserRequest?, onResult: (GetUserResponse?) -> Unit) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "GET_USER")
        var parsed: GetUserResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            // Blankness is checked before status, so a 500 with an empty body is logged as a blank
            // body rather than as an HTTP error; either way the caller only sees null.
            if (text.isBlank()) {
                SeldaroLogger.w(tag = "ProfileNetwork", message = "retrieve: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag = "ProfileNetwork", message = "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a body that is the JSON literal null decode without
            // error, so onResult gets null exactly as it would on failure.
            parsed = decoder.decodeFromString(GetUserResponse.serializer().nullable, text)
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine stops normally; in that case onResult is
            // not called at all.
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e(tag = "ProfileNetwork", message = "retrieve failed: ${t.message}", throwable = t)
            onResult(null)
            return
        }
        // Reached only after a successful decode, because every failure path inside the try
        // returns early.
        onResult(parsed)
    }

    /**
     * Same flow as retrieve, against the profile endpoint with the update request and response
     * types.
     */
    override suspend fun update(request: UpdateProfileRequest?, onResult: (UpdateProfileResponse?) -> Unit) {
        val endpoint =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/profile/", "UPDATE_PROFILE")
        var parsed: UpdateProfileResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.w(tag = "ProfileNetwork", message = "update: blank response body")
                onResult(null)
                return
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag = "ProfileNetwork", message = "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            parsed = decoder.decodeFromString(UpdateProfileResponse.serializer().nullable, text)
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e(tag = "ProfileNetwork", message = "update failed: ${t.message}", throwable = t)
            onResult(null)
            return
        }
        onResult(parsed)
    }

    /**
     * Unlike retrieve, reports failures as typed ApiError values and decodes with a non-nullable
     * serializer.
     */
    suspend fun retrieveAsync(request: GetUserRequest?): Result<GetUserResponse> {
        val tag = "ProfileNetwork"
        val op = "retrieve"
        // Created once per call before the request, so this invocation sends a single key; a new
        // call makes a new key.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/auth/", "GET_USER")

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Kept so the status can be attached to the server errors built below.
            val statusCode = response.status.value
            // A failed or oversized body read is returned as-is.
            val text = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // Status is checked before blankness here. A 500 with an empty body therefore becomes
            // apiErrorForErrorBody(500, "") rather than empty_response, which is only produced for
            // 2xx replies.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag = tag, message = "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag = tag, message = "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            try {
                // A JSON literal null body fails decoding under the non-nullable serializer and
                // ends as decode_error with the response status.
                val value = decoder.decodeFromString(GetUserResponse.serializer(), text)
                SeldaroLogger.d(tag = tag, message = "$op: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag = tag, message = "$op: 2xx body failed to decode: ${e.message}", throwable = e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag = tag, message = "$op timed out: ${e.message}", throwable = e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag = tag, message = "$op I/O error: ${e.message}", throwable = e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag = tag, message = "$op failed: ${e.message}", throwable = e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Mirrors retrieveAsync step for step against the profile endpoint, with the same error
     * mapping and the same status-before-blank ordering.
     */
    suspend fun updateAsync(request: UpdateProfileRequest?): Result<UpdateProfileResponse> {
        val tag = "ProfileNetwork"
        val op = "update"
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/profile/", "UPDATE_PROFILE")

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // A failed or oversized body read is returned as-is.
            val text = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag = tag, message = "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag = tag, message = "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }

            try {
                // A 2xx body that parses but lacks required fields for UpdateProfileResponse ends
                // in the decode_error branch below.
                val value = decoder.decodeFromString(UpdateProfileResponse.serializer(), text)
                SeldaroLogger.d(tag = tag, message = "$op: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag = tag, message = "$op: 2xx body failed to decode: ${e.message}", throwable = e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader clauses so cancellation is never turned into a
            // network_error Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag = tag, message = "$op timed out: ${e.message}", throwable = e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag = tag, message = "$op I/O error: ${e.message}", throwable = e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag = tag, message = "$op failed: ${e.message}", throwable = e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
