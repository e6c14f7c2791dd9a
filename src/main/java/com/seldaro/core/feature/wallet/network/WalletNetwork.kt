/*
 * Sends wallet requests as HTTP POSTs and turns every reply into a Kotlin Result. Each public
 * Async method gives postEnvelope a WalletEvent route, a log label and the request. postEnvelope
 * posts the request as JSON with a fresh Idempotency-Key, reads a capped body and decodes it.
 * Transport, status and decode failures are mapped to ApiError values. The decoded envelope then
 * goes to failOnErrorEnvelope, with one lambda reading its status and one reading its message, and
 * the deprecated callback forms run the Async form and pass on its value.
 */
package com.seldaro.core.feature.wallet.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.wallet.event.WalletEvent
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

/**
 * Log tag used by postEnvelope and by every failOnErrorEnvelope call, so all log lines from this
 * class share it.
 */
private const val TAG = "WalletNetwork"

/**
 * Operation replies carry a Boolean success flag instead of a status string, so true maps to
 * "SUCCESS" and false to "ERROR" for failOnErrorEnvelope; RetrieveWalletResponse has its own
 * envelopeStatus that returns its status field.
 */
private fun WalletOperationResponse.envelopeStatus(): String =
    if (this.success) "SUCCESS" else "ERROR"

/**
 * Wallet create/read/update/delete, fund movements and balance over the [WalletEvent.api] REST endpoints.
 */
class WalletNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), IWalletNetwork {

    /**
     * Callback form: getOrNull turns any failure into a null argument, so the callback sees the
     * same null for a network error as for a rejected envelope.
     */
    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(request: CreateWalletRequest, onResult: (CreateWalletResponse?) -> Unit) {
        onResult(createAsync(request).getOrNull())
    }

    /**
     * Create, update, delete and balance replies expose status and message directly, and a blank
     * message is passed on as null.
     */
    override suspend fun createAsync(request: CreateWalletRequest): Result<CreateWalletResponse?> =
        postEnvelope<CreateWalletRequest, CreateWalletResponse>(WalletEvent.create, "create", request).failOnErrorEnvelope(TAG, "create", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(request: RetrieveWalletRequest, onResult: (RetrieveWalletResponse?) -> Unit) {
        onResult(retrieveAsync(request).getOrNull())
    }

    /**
     * Retrieve-style and fund-movement replies use the envelopeStatus and messageOrNull
     * extensions, which also report a blank message as null.
     */
    override suspend fun retrieveAsync(request: RetrieveWalletRequest): Result<RetrieveWalletResponse?> =
        postEnvelope<RetrieveWalletRequest, RetrieveWalletResponse>(WalletEvent.retrieve, "retrieve", request).failOnErrorEnvelope(TAG, "retrieve", { it.envelopeStatus() }, { it.messageOrNull })

    /**
     * On success the second argument is null, and the response itself may still be null because
     * the Result's type allows it.
     */
    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    override suspend fun retrieveAll(request: RetrieveAllWalletRequest, onResult: (RetrieveWalletResponse?, String?) -> Unit) {
        // On failure the second argument carries the failure's message.
        retrieveAllAsync(request).fold(onSuccess = { onResult(it, null) }, onFailure = { onResult(null, it.message) })
    }

    /**
     * Posts to the same WalletEvent.retrieve route as retrieveAsync and differs only in its
     * request type and its "retrieveAll" log label.
     */
    override suspend fun retrieveAllAsync(request: RetrieveAllWalletRequest): Result<RetrieveWalletResponse?> =
        postEnvelope<RetrieveAllWalletRequest, RetrieveWalletResponse>(WalletEvent.retrieve, "retrieveAll", request).failOnErrorEnvelope(TAG, "retrieveAll", { it.envelopeStatus() }, { it.messageOrNull })

    @Deprecated("Use retrieveForBusinessAsync", ReplaceWith("retrieveForBusinessAsync(request)"))
    override suspend fun retrieveForBusiness(request: RetrieveBusinessWalletRequest, onResult: (RetrieveWalletResponse?, String?) -> Unit) {
        // On failure the second argument carries the failure's message.
        retrieveForBusinessAsync(request).fold(onSuccess = { onResult(it, null) }, onFailure = { onResult(null, it.message) })
    }

    /**
     * Uses its own retrieveForBusiness route but decodes into the same RetrieveWalletResponse as
     * the other reads.
     */
    override suspend fun retrieveForBusinessAsync(request: RetrieveBusinessWalletRequest): Result<RetrieveWalletResponse?> =
        postEnvelope<RetrieveBusinessWalletRequest, RetrieveWalletResponse>(WalletEvent.retrieveForBusiness, "retrieveForBusiness", request).failOnErrorEnvelope(TAG, "retrieveForBusiness", { it.envelopeStatus() }, { it.messageOrNull })

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    override suspend fun update(request: UpdateWalletRequest, onResult: (UpdateWalletResponse?) -> Unit) {
        onResult(updateAsync(request).getOrNull())
    }

    override suspend fun updateAsync(request: UpdateWalletRequest): Result<UpdateWalletResponse?> =
        postEnvelope<UpdateWalletRequest, UpdateWalletResponse>(WalletEvent.update, "update", request).failOnErrorEnvelope(TAG, "update", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })

    @Deprecated("Use addFundsAsync", ReplaceWith("addFundsAsync(request)"))
    override suspend fun addFunds(request: AddFundsRequest, onResult: (WalletOperationResponse?) -> Unit) {
        onResult(addFundsAsync(request).getOrNull())
    }

    /**
     * Add, transfer and withdraw all decode WalletOperationResponse, so their status comes from
     * the success flag through the private envelopeStatus above.
     */
    override suspend fun addFundsAsync(request: AddFundsRequest): Result<WalletOperationResponse?> =
        postEnvelope<AddFundsRequest, WalletOperationResponse>(WalletEvent.addFunds, "addFunds", request).failOnErrorEnvelope(TAG, "addFunds", { it.envelopeStatus() }, { it.messageOrNull })

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(request: DeleteWalletRequest, onResult: (DeleteWalletResponse?) -> Unit) {
        onResult(deleteAsync(request).getOrNull())
    }

    override suspend fun deleteAsync(request: DeleteWalletRequest): Result<DeleteWalletResponse?> =
        postEnvelope<DeleteWalletRequest, DeleteWalletResponse>(WalletEvent.delete, "delete", request).failOnErrorEnvelope(TAG, "delete", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })

    @Deprecated("Use transferFundsAsync", ReplaceWith("transferFundsAsync(request)"))
    override suspend fun transferFunds(request: TransferFundsRequest, onResult: (WalletOperationResponse?) -> Unit) {
        onResult(transferFundsAsync(request).getOrNull())
    }

    /**
     * The route (WalletEvent.transfer) and the log label ("transferFunds") are separate arguments
     * and need not match.
     */
    override suspend fun transferFundsAsync(request: TransferFundsRequest): Result<WalletOperationResponse?> =
        postEnvelope<TransferFundsRequest, WalletOperationResponse>(WalletEvent.transfer, "transferFunds", request).failOnErrorEnvelope(TAG, "transferFunds", { it.envelopeStatus() }, { it.messageOrNull })

    @Deprecated("Use withdrawFundsAsync", ReplaceWith("withdrawFundsAsync(request)"))
    override suspend fun withdrawFunds(request: WithdrawFundsRequest, onResult: (WalletOperationResponse?) -> Unit) {
        onResult(withdrawFundsAsync(request).getOrNull())
    }

    override suspend fun withdrawFundsAsync(request: WithdrawFundsRequest): Result<WalletOperationResponse?> =
        postEnvelope<WithdrawFundsRequest, WalletOperationResponse>(WalletEvent.withdrawFunds, "withdrawFunds", request).failOnErrorEnvelope(TAG, "withdrawFunds", { it.envelopeStatus() }, { it.messageOrNull })

    @Deprecated("Use getBalanceAsync", ReplaceWith("getBalanceAsync(request)"))
    override suspend fun getBalance(request: GetBalanceRequest, onResult: (WalletBalanceResponse?) -> Unit) {
        onResult(getBalanceAsync(request).getOrNull())
    }

    override suspend fun getBalanceAsync(request: GetBalanceRequest): Result<WalletBalanceResponse?> =
        postEnvelope<GetBalanceRequest, WalletBalanceResponse>(WalletEvent.balance, "getBalance", request).failOnErrorEnvelope(TAG, "getBalance", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })

    /**
     * POSTs [body] as JSON to [WalletEvent.api] + [route] and decodes the 2xx body as [E];
     * every failure except cancellation is mapped to an [ApiError].
     */
    private suspend inline fun <reified B, reified E> postEnvelope(
        route: String,
        method: String,
        body: B,
    ): Result<E> {
        // A new key is made on every call, so two createAsync calls with the same request send
        // different Idempotency-Key values.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        return try {
            // The URL joins the WalletEvent.api base and the route through SeldaroConfig, and
            // setBody with the reified B lets the client serialize the body by its type.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(WalletEvent.api, route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // The code is read before the body so that every branch below, decode failures
            // included, can attach it to the ApiError.
            val code = response.status.value
            // The body is read under a size cap before the status is judged; if reading fails,
            // that failure is returned unchanged, even for a non-2xx status.
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($code)")
                        Result.failure(apiErrorForErrorBody(code, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
                    } else {
                        try {
                            // The reified E fixes the target type at each call site; a body the
                            // decoder rejects lands in the catch below.
                            val decoded = decoder.decodeFromString<E>(text)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown so coroutine cancellation is not turned into an ApiError by
                            // the Exception catch that follows.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            // A 2xx body that fails to decode becomes a Server "decode_error"
                            // carrying the HTTP code, e.g. 200, not a network error.
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine still cancels it, instead of the
            // broader catches below swallowing it.
            throw e
        } catch (e: ResponseException) {
            // Reached when the client throws on a non-2xx status; such errors are then mapped by
            // apiErrorForResponseException rather than by the status check inside onSuccess.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one, because Ktor's timeout exception
            // is an IOException and would otherwise be reported as a network error.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            // Connection and socket problems become Network "network_error", with fallback text
            // when the exception has no message.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable is also reported as Network "network_error", so callers get a
            // failed Result instead of an exception.
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * shared() asks Koin on every call and caches nothing here, so Koin must be started with a
     * WalletNetwork definition first.
     */
    companion object {
        /** Returns the DI-owned shared `WalletNetwork`. */
        fun shared(): WalletNetwork = KoinPlatform.getKoin().get()
    }
}
