package com.seldaro.core.feature.document.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

class DocumentNetwork(
    private val client: HttpClient,
) : BaseNetwork() {
    companion object

    // GET /api/document/config/list
    suspend fun listConfigAsync(): Result<DocumentConfigListResponse> {
        // A fresh key is made once per call, outside the request builder, so every run of that
        // builder within this call sends the same key, while separate calls always get different
        // keys.
        val idempotencyKey = IdempotencyKey.fresh()
        return executeRestAsync(
            logTag = "DocumentNetwork",
            method = "listConfig",
            decoder = decoder,
        ) {
            client.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/list")) {
                header("Idempotency-Key", idempotencyKey)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "listConfig", { it.status }) { it.message }
    }

    // POST /api/document/config/retrieve
    suspend fun retrieveConfigAsync(request: RetrieveDocumentConfigRequest): Result<DocumentConfigListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val method = "retrieveConfig"
        val logTag = "DocumentNetwork"
        // The request is built by hand here instead of through executeRestAsync, so every outcome
        // below must map to an ApiError on its own: a non-2xx status uses the error body, a blank
        // 2xx body gives "empty_response", and an undecodable 2xx body gives "decode_error".
        val result: Result<DocumentConfigListResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The numeric status is read once and attached to every error built from this
            // response, including the failures for a blank or undecodable 2xx body.
            val status = response.status.value
            readCappedResponseBody(response, logTag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(logTag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString<DocumentConfigListResponse>(body)
                            SeldaroLogger.d(logTag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation during decode is not recorded as a
                            // decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broader catches so a cancelled coroutine is
            // never reported as a failed request.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // This runs on the finished Result, so each failure built above reaches it before any
        // envelope check does.
        return result.failOnErrorEnvelope("DocumentNetwork", "retrieveConfig", { it.status }) { it.message }
    }

    // GET /api/document/fetch-by-type
    suspend fun fetchByTypeAsync(request: FetchDocumentByTypeRequest): Result<DocumentDataListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return executeRestAsync(
            logTag = "DocumentNetwork",
            method = "fetchByType",
            decoder = decoder,
        ) {
            client.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/fetch-by-type")) {
                header("Idempotency-Key", idempotencyKey)
                // Query values are appended as given; a blank documentType or applicationId is
                // still sent as an empty parameter.
                url { parameters.append("documentType", request.documentType) }
                url { parameters.append("applicationId", request.applicationId) }
            }
        }.failOnErrorEnvelope("DocumentNetwork", "fetchByType", { it.status }) { it.message }
    }

    // POST /api/document/fetch-by-id-bulk
    suspend fun fetchByIdBulkAsync(request: FetchDocumentByIdBulkRequest): Result<DocumentListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return executeRestAsync(
            logTag = "DocumentNetwork",
            method = "fetchByIdBulk",
            decoder = decoder,
        ) {
            client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/fetch-by-id-bulk")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "fetchByIdBulk", { it.status }) { it.message }
    }

    // GET /api/document/fetch-by-id
    suspend fun fetchByIdAsync(request: FetchDocumentByIdRequest): Result<DocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return executeRestAsync(
            logTag = "DocumentNetwork",
            method = "fetchById",
            decoder = decoder,
        ) {
            client.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/fetch-by-id")) {
                header("Idempotency-Key", idempotencyKey)
                url { parameters.append("applicationId", request.applicationId) }
            }
        }.failOnErrorEnvelope("DocumentNetwork", "fetchById", { it.status }) { it.message }
    }

    // POST /api/document/store-document
    suspend fun storeAsync(request: StoreDocumentRequest): Result<DocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return executeRestAsync(
            logTag = "DocumentNetwork",
            method = "store",
            decoder = decoder,
        ) {
            client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/store-document")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "store", { it.status }) { it.message }
    }

    // POST /api/document/update-document
    suspend fun updateDocumentAsync(request: UpdateDocumentRequest): Result<DocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return executeRestAsync(
            logTag = "DocumentNetwork",
            method = "updateDocument",
            decoder = decoder,
        ) {
            client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/update-document")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "updateDocument", { it.status }) { it.message }
    }

}
