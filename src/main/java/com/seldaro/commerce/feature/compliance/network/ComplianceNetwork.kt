package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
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

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

class ComplianceNetwork {
    val json: Json = Json

    /**
     * Calls onResult exactly once, with null on a blank body, a non-2xx status, a network error or
     * a decode failure. On cancellation it is not called.
     */
    suspend fun createDeletion(
        request: CreateDataDeletionRequest?,
        onResult: (CreateDataDeletionResponse?) -> Unit
    ) {
        coroutineScope {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_DELETION")

            try {
                // A new key is requested on every call, so a retry through this method sends a
                // different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = getSeldaroClient()

                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseText = response.bodyAsText()

                // A blank body gives null even when the status is a success, because it is checked
                // before the status.
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "createDeletion: null response")
                    onResult(null)
                    return@coroutineScope
                } else {
                    // This only means a non-blank body arrived. The HTTP status has not been
                    // checked yet.
                    SeldaroLogger.d(TAG, "createDeletion: success")
                }

                val statusCode = response.status

                if (statusCode.isSuccess()) {
                    // With the default Json settings, unknown keys or malformed text throw here
                    // and reach the catch below.
                    val parsedResponse =
                        json.decodeFromString<CreateDataDeletionResponse?>(responseText)
                    onResult(parsedResponse)
                    return@coroutineScope
                } else {
                    SeldaroLogger.e(TAG, "createDeletion: HTTP ${statusCode.value}")
                }
                onResult(null)
            } catch (e: Throwable) {
                // Rethrow cancellation so the enclosing coroutine still cancels. On the JVM the
                // coroutine CancellationException is this class, so without this line cancellation
                // would be swallowed and reported as a null result.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "createDeletion failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Same flow and null rules as createDeletion, against the cancel endpoint.
     */
    suspend fun cancelDeletion(
        request: CancelDataDeletionRequest?,
        onResult: (CancelDataDeletionResponse?) -> Unit
    ) {
        coroutineScope {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CANCEL_DATA_DELETION")

            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = getSeldaroClient()

                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseText = response.bodyAsText()

                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "cancelDeletion: null response")
                    onResult(null)
                    return@coroutineScope
                } else {
                    SeldaroLogger.d(TAG, "cancelDeletion: success")
                }

                val statusCode = response.status

                if (statusCode.isSuccess()) {
                    val parsedResponse =
                        json.decodeFromString<CancelDataDeletionResponse?>(responseText)
                    onResult(parsedResponse)
                    return@coroutineScope
                } else {
                    SeldaroLogger.e(TAG, "cancelDeletion: HTTP ${statusCode.value}")
                }
                onResult(null)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "cancelDeletion failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    companion object {
        private const val TAG = "ComplianceNetwork"
    }
}
