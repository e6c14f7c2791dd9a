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

/**
 * Each call reports through onResult, passing null for a blank body, a non-2xx status, or a
 * network or decode failure. Only cancellation escapes as an exception.
 */
object AddressNetwork {

    /**
     * With default settings, a field the response class does not declare makes decoding throw,
     * which ends in onResult(null).
     */
    val json: Json = Json

    suspend fun findPinCode(
        request: FindZipCodeRequest?,
        onResult: (FindZipCodeResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/address/",
            "FIND_PIN_CODE"
        )

        try {
            // Each call gets a new key, so calling again after a failure sends a distinct request
            // rather than a replay.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)

                    setBody(request)

                    header("Idempotency-Key", idempotencyKey)
                }

            val payload = httpResponse.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "findPinCode: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "findPinCode: success")

            // This runs after the blank-body check, so an error status with an empty body is
            // logged as a blank payload, not by its code.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "findPinCode: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // A literal JSON null decodes to null and is passed on unchanged.
            val response =
                json.decodeFromString<FindZipCodeResponse?>(payload)

            // If onResult throws here, the catch below calls it a second time with null.
            onResult(response)

        } catch (e: Throwable) {
            // Cancellation must propagate to the caller
            if (e is CancellationException) throw e

            SeldaroLogger.e(TAG, "findPinCode failed: ${e.message}", e)
            onResult(null)
        }
    }

    suspend fun retrieve(
        request: RetrieveAddressRequest?,
        onResult: (RetrieveAddressResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/address/",
            "retrieve"
        )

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

            val response =
                json.decodeFromString<RetrieveAddressResponse?>(payload)

            // As in findPinCode, an exception from onResult leads to a second call with null.
            onResult(response)

        } catch (e: Throwable) {
            // Cancellation must propagate to the caller
            if (e is CancellationException) throw e

            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    private const val TAG = "AddressNetwork"
}
