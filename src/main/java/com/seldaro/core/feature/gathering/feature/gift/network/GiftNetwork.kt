/*
 * Sends gift, wallet, withdrawal and payout-account requests to the gift REST routes and reports
 * each decoded reply through a callback. Every public method launches a coroutine on the shared
 * scope and calls postJson with a route path, a body, an operation label used in log lines and,
 * for mutating calls, an idempotency key. The Result then passes through failOnErrorEnvelope and
 * getOrNull, so the callback gets either the envelope or null. Callbacks run on a
 * Dispatchers.Default thread, not the main thread, so UI callers must switch threads themselves.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.koin.mp.KoinPlatform

/**
 * Gift REST client (`/api/gift`, see [GiftRoute]). Each call posts JSON and hands the decoded
 * envelope to `onResult` on a background thread; every failure (transport, HTTP, blank or
 * undecodable body, `"ERROR"` envelope) reaches `onResult` as null.
 */
class GiftNetwork(private val client: HttpClient = seldaroClient) {

    companion object {
        /**
         * Prefixes every log line here and is also handed to readCappedResponseBody and
         * apiErrorForResponseException.
         */
        private const val TAG = "GiftNetwork"

        /** Resolved from the Koin root scope, so GiftNetwork must be registered there. */
        fun shared(): GiftNetwork = KoinPlatform.getKoin().get<GiftNetwork>()
    }

    /**
     * Every response body is decoded with the app-wide AppJson instance, so tolerance of unknown
     * keys is whatever that instance is set to.
     */
    private val json = AppJson.json

    /** A failing callback neither cancels the other calls nor escapes: [GiftNetworkExceptionHandler] logs it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + GiftNetworkExceptionHandler())

    /**
     * Resolved on every request rather than cached, so each call uses the endpoint SeldaroConfig
     * reports at that moment.
     */
    private fun route(path: String) = SeldaroConfig.shared().getRestApiEndPointFor(GiftRoute.api, path)

    // Posts a JSON body and maps the response, or any failure, to a Result carrying an ApiError.
    private suspend inline fun <reified T, reified B> postJson(
        path: String,
        body: B,
        operation: String,
        idempotencyKey: String? = null,
    ): Result<T> {
        // The outer try covers sending and reading the response; the inner try only covers
        // decoding, so a decode failure still carries the HTTP status.
        try {
            val response = client.post(route(path)) {
                contentType(ContentType.Application.Json)
                // Read-only calls pass no key and send no header; mutating calls pass
                // IdempotencyKey.fresh(), which is created anew on every public call, so two
                // separate taps send two different keys.
                if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // Captured first so the blank-body and decode failures below can report it.
            val status = response.status.value
            // A failed or over-cap read returns that failure from postJson at once (non-local
            // return from the inline lambda), before the status is checked.
            val text = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            // The body is read before this check so apiErrorForErrorBody can build the error from
            // the server's error text, for example a 404 with a JSON error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, becomes an
            // "empty_response" Server error instead of a decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // postJson is inline with reified T, so the serializer for the concrete envelope
                // type is chosen at each call site.
                val decoded = json.decodeFromString<T>(text)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Starts the gift payment; mutating, so it carries a fresh Idempotency-Key. */
    fun initiateGift(request: InitiateGiftRequest, onResult: (InitiateGiftResponse?) -> Unit) {
        scope.launch {
            // getOrNull drops the ApiError, so the callback cannot tell an HTTP error, a timeout
            // and an "ERROR" envelope apart.
            onResult(
                postJson<InitiateGiftResponse, InitiateGiftRequest>(GiftRoute.initiate, request, "initiate", IdempotencyKey.fresh())
                    .failOnErrorEnvelope(TAG, "initiate", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /**
     * GiftByGatheringRequest is the body for this call, getMyGifts, getWallet and listWithdrawals;
     * only the route and label differ.
     */
    fun getGiftsForGathering(gatheringId: String, onResult: (GiftListResponse?) -> Unit) {
        scope.launch {
            onResult(
                postJson<GiftListResponse, GiftByGatheringRequest>(GiftRoute.byGathering, GiftByGatheringRequest(gatheringId), "byGathering")
                    .failOnErrorEnvelope(TAG, "byGathering", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /**
     * Same body as getGiftsForGathering, posted to GiftRoute.mine.
     */
    fun getMyGifts(gatheringId: String, onResult: (GiftListResponse?) -> Unit) {
        scope.launch {
            onResult(
                postJson<GiftListResponse, GiftByGatheringRequest>(GiftRoute.mine, GiftByGatheringRequest(gatheringId), "mine")
                    .failOnErrorEnvelope(TAG, "mine", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /**
     * Read-only, so no Idempotency-Key is sent.
     */
    fun getWallet(gatheringId: String, onResult: (GiftWalletResponse?) -> Unit) {
        scope.launch {
            onResult(
                postJson<GiftWalletResponse, GiftByGatheringRequest>(GiftRoute.wallet, GiftByGatheringRequest(gatheringId), "wallet")
                    .failOnErrorEnvelope(TAG, "wallet", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /**
     * A null category is wrapped unchanged in GiftTemplatesRequest.
     */
    fun getTemplates(category: String?, onResult: (GiftTemplateListResponse?) -> Unit) {
        scope.launch {
            onResult(
                postJson<GiftTemplateListResponse, GiftTemplatesRequest>(GiftRoute.templates, GiftTemplatesRequest(category), "templates")
                    .failOnErrorEnvelope(TAG, "templates", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /** Requests a payout; mutating, so it carries a fresh Idempotency-Key. */
    fun requestWithdrawal(request: WithdrawalRequest, onResult: (WithdrawalResponse?) -> Unit) {
        scope.launch {
            onResult(
                postJson<WithdrawalResponse, WithdrawalRequest>(GiftRoute.withdrawalRequest, request, "withdrawalRequest", IdempotencyKey.fresh())
                    .failOnErrorEnvelope(TAG, "withdrawalRequest", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /**
     * Read-only listing for one gathering, so it carries no Idempotency-Key.
     */
    fun listWithdrawals(gatheringId: String, onResult: (WithdrawalListResponse?) -> Unit) {
        scope.launch {
            onResult(
                postJson<WithdrawalListResponse, GiftByGatheringRequest>(GiftRoute.withdrawalList, GiftByGatheringRequest(gatheringId), "withdrawalList")
                    .failOnErrorEnvelope(TAG, "withdrawalList", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /** Adds a payout destination and returns the organizer's updated account list. */
    fun addPayoutAccount(request: AddPayoutAccountRequest, onResult: (GiftPayoutAccountListResponse?) -> Unit) {
        // Mutating, so it carries a fresh Idempotency-Key like initiateGift and requestWithdrawal.
        scope.launch {
            onResult(
                postJson<GiftPayoutAccountListResponse, AddPayoutAccountRequest>(GiftRoute.payoutAdd, request, "payoutAdd", IdempotencyKey.fresh())
                    .failOnErrorEnvelope(TAG, "payoutAdd", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }

    /** The caller's own payout accounts; the request body is an empty JSON object. */
    fun listPayoutAccounts(onResult: (GiftPayoutAccountListResponse?) -> Unit) {
        // JsonObject(emptyMap()) serializes as {}, so the server receives a valid empty JSON body.
        scope.launch {
            onResult(
                postJson<GiftPayoutAccountListResponse, JsonObject>(GiftRoute.payoutList, JsonObject(emptyMap()), "payoutList")
                    .failOnErrorEnvelope(TAG, "payoutList", { it.status }, { it.message.ifBlank { null } }).getOrNull(),
            )
        }
    }
}
