package com.seldaro.business.feature.vendor.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class VendorNetwork {
    private val json: Json = Json

    /**
     * onResult gets null for a non-2xx status, a blank body or any thrown error. On cancellation
     * it is never called and the exception propagates.
     */
    suspend fun update(
        request: UpdateVendorRequest,
        onResult: (VendorResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            VENDOR_MODULE,
            "/update"
        )
        try {
            // A new key is made on every call, so two separate calls are never treated as the same
            // request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY, idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    TAG,
                    "update: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            // A blank body would fail to decode, so it maps to null directly and is not logged.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // Decoding errors fall into the Throwable catch below and are logged there.
            onResult(json.decodeFromString<VendorResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(
                TAG,
                "Failed to update vendor",
                e
            )
            onResult(null)
        }
    }

    suspend fun updateStatus(
        request: UpdateVendorStatusRequest,
        onResult: (VendorResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            VENDOR_MODULE,
            "/update"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY, idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    TAG,
                    "updateStatus: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            onResult(json.decodeFromString<VendorResponse?>(body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(
                TAG,
                "Failed to update vendor status",
                e
            )
            onResult(null)
        }
    }

    private companion object {
        private const val TAG = "VendorNetwork"

        private const val VENDOR_MODULE = "/api/gathering/vendor"

        private const val HEADER_IDEMPOTENCY = "Idempotency-Key"
    }
}
