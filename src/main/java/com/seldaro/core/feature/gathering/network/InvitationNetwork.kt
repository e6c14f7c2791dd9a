/*
 * Sends invitation requests to the REST API as JSON POSTs and returns each outcome as a Kotlin
 * Result whose failure is an ApiError. Each public suspend method builds its URL with route,
 * passes the typed request to postJson, and then runs that Result through failOnErrorEnvelope,
 * giving it the response's status and message properties. postJson turns transport errors, non-2xx
 * statuses, blank bodies and decode failures into separate ApiError values, and rethrows coroutine
 * cancellation. The deprecated callback methods launch the matching suspend method on the class's
 * scope and pass on only the value, or null.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * The client parameter defaults to the shared seldaroClient, so a different HttpClient can be
 * passed in instead.
 */
class InvitationNetwork(private val client: HttpClient = seldaroClient) {

    private val json = AppJson.json
    /**
     * Only the deprecated callback methods use this scope. The suspend methods run in the caller's
     * coroutine.
     */
    private val scope = gatheringCallbackScope(TAG)

    /**
     * Joins the "/api/invitation" base with an endpoint path through the app config, so
     * route("/create") resolves the create endpoint.
     */
    private fun route(path: String) = SeldaroConfig.shared().getRestApiEndPointFor("/api/invitation", path)

    // Posts a JSON body and maps the response, or any failure, to a Result carrying an ApiError.
    private suspend inline fun <reified T, reified B> postJson(
        url: String,
        body: B,
        tag: String,
        operation: String,
        json: Json,
        idempotencyKey: String? = null,
    ): Result<T> {
        // The outer catches handle failures thrown while sending or reading the request. The inner
        // try handles only decoding, so a body that parses badly becomes decode_error and is not
        // reported as a network error.
        try {
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(body)
            }
            // The status is captured once so that every failure below can carry it.
            val status = response.status.value
            // getOrElse is inline, so this return leaves postJson with the failure from reading
            // the body.
            val text = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx response with a blank body, such as a 204, becomes Server("empty_response", …,
            // 204) and is not decoded.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // T is reified, so each caller's response type selects its serializer here.
                val decoded = json.decodeFromString<T>(text)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * create, bulkCreate and send attach a key from IdempotencyKey.fresh(). The byCode and
     * byGathering lookups send none.
     */
    suspend fun createAsync(request: CreateInvitationRequest): Result<InvitationResponse> =
        postJson<InvitationResponse, CreateInvitationRequest>(route("/create"), request, TAG, "create", json, idempotencyKey = IdempotencyKey.fresh()).failOnErrorEnvelope(TAG, "create", InvitationResponse::status, InvitationResponse::message)

    suspend fun bulkCreateAsync(request: BulkCreateInvitationsRequest): Result<InvitationListResponse> =
        postJson<InvitationListResponse, BulkCreateInvitationsRequest>(route("/bulk-create"), request, TAG, "bulkCreate", json, idempotencyKey = IdempotencyKey.fresh()).failOnErrorEnvelope(TAG, "bulkCreate", InvitationListResponse::status, InvitationListResponse::message)

    /**
     * The join code is wrapped in a request body because the lookup is a POST, not a query
     * parameter.
     */
    suspend fun byCodeAsync(joinCode: String): Result<InvitationResponse> =
        postJson<InvitationResponse, RetrieveByJoinCodeRequest>(route("/code"), RetrieveByJoinCodeRequest(joinCode), TAG, "byCode", json).failOnErrorEnvelope(TAG, "byCode", InvitationResponse::status, InvitationResponse::message)

    suspend fun sendAsync(request: SendInvitationRequest): Result<InvitationResponse> =
        postJson<InvitationResponse, SendInvitationRequest>(route("/send"), request, TAG, "send", json, idempotencyKey = IdempotencyKey.fresh()).failOnErrorEnvelope(TAG, "send", InvitationResponse::status, InvitationResponse::message)

    suspend fun byGatheringAsync(gatheringId: String): Result<InvitationListResponse> =
        postJson<InvitationListResponse, RetrieveByGatheringIdRequest>(route("/gathering"), RetrieveByGatheringIdRequest(gatheringId), TAG, "byGathering", json).failOnErrorEnvelope(TAG, "byGathering", InvitationListResponse::status, InvitationListResponse::message)

    /**
     * The callback gets null for any failure, so the ApiError is not passed on. The callback runs
     * on whatever dispatcher the scope uses.
     */
    @Deprecated("Use createAsync(request): Result", ReplaceWith("createAsync(request)"))
    fun create(request: CreateInvitationRequest, onResult: (InvitationResponse?) -> Unit) {
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }

    @Deprecated("Use bulkCreateAsync(request): Result", ReplaceWith("bulkCreateAsync(request)"))
    fun bulkCreate(request: BulkCreateInvitationsRequest, onResult: (InvitationListResponse?) -> Unit) {
        scope.launch { onResult(bulkCreateAsync(request).getOrNull()) }
    }

    @Deprecated("Use byCodeAsync(joinCode): Result", ReplaceWith("byCodeAsync(joinCode)"))
    fun byCode(joinCode: String, onResult: (InvitationResponse?) -> Unit) {
        scope.launch { onResult(byCodeAsync(joinCode).getOrNull()) }
    }

    @Deprecated("Use sendAsync(request): Result", ReplaceWith("sendAsync(request)"))
    fun send(request: SendInvitationRequest, onResult: (InvitationResponse?) -> Unit) {
        scope.launch { onResult(sendAsync(request).getOrNull()) }
    }

    @Deprecated("Use byGatheringAsync(gatheringId): Result", ReplaceWith("byGatheringAsync(gatheringId)"))
    fun byGathering(gatheringId: String, onResult: (InvitationListResponse?) -> Unit) {
        scope.launch { onResult(byGatheringAsync(gatheringId).getOrNull()) }
    }

    companion object {
        private const val TAG = "InvitationNetwork"
        /**
         * Needs Koin to be started with an InvitationNetwork definition, and returns whatever
         * instance that definition provides.
         */
        fun shared(): InvitationNetwork = KoinPlatform.getKoin().get()
    }
}
