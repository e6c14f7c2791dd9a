package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

/**
 * Bin assignment network client: implements the delete request,
 * sending it with an idempotency key and mapping every outcome to a Result.
 */
class BinAssignmentNetwork : IBinAssignmentNetwork, BaseNetwork() {

    private val json = AppJson.json

    override suspend fun deleteAsync(
        request: DeleteBinAssignmentRequest
    ): Result<DeleteBinAssignmentResponse> {
        // A new key is made on every call, so calling deleteAsync again counts as a separate
        // request, not a retry of the earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BinAssignmentNetwork"
        val action = "delete"
        val json = json
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/bin-assignment/", "delete")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error bodies reach apiErrorForErrorBody.
            // A read failure returns from deleteAsync unchanged.
            val body = readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with a blank body is reported as empty_response, not as a decode
            // failure.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<DeleteBinAssignmentResponse>(body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {

        fun shared(): BinAssignmentNetwork {
            // Touching SeldaroKoin initializes it before the Koin lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }
}
