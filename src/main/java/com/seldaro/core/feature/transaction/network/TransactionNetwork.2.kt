package com.seldaro.core.feature.transaction.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.security.Hashing
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.KSerializer
import org.koin.mp.KoinPlatform

/**
 * Every POST goes through this client, which defaults to the shared seldaroClient.
 */
class TransactionNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), ITransactionNetwork {
    companion object {
        /**
         * Koin-managed instance. Resolves `TransactionNetwork` from the root scope.
         */
        fun shared(): TransactionNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    // ─── Idempotency ────────────────────────────────────────────────

    // Derives an Idempotency-Key from the operation, the serialized request body and, when it
    // is not blank, the user id, so resubmitting the same request yields the same key.
    internal fun idempotencyKeyFor(request: ProcessPaymentRequest): String =
        moneyIdempotencyKey("processPayment", request, ProcessPaymentRequest.serializer(), userId = request.userId)

    /**
     * Refunds pass no user id, so their key depends only on the operation name and the request
     * body.
     */
    internal fun idempotencyKeyFor(request: ProcessRefundRequest): String =
        moneyIdempotencyKey("processRefund", request, ProcessRefundRequest.serializer())

    /**
     * A blank or null user id is passed as null, so both give the same key. The hash covers the
     * whole serialized request, so changing any field yields a different key.
     */
    private fun <T> moneyIdempotencyKey(
        operation: String,
        request: T,
        serializer: KSerializer<T>,
        userId: String? = null,
    ): String = IdempotencyKey.forRequest(
        operation,
        request,
        Hashing.sha256Hex(decoder.encodeToString(serializer, request)),
        userId?.takeIf { it.isNotBlank() },
    )

    // ─── Common POST helpers ────────────────────────────────────────

    private suspend inline fun <reified B> postJson(
        route: String,
        body: B,
        idempotencyKey: String,
    ): HttpResponse = client.post(
        SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", route)
    ) {
        contentType(ContentType.Application.Json)
        // The key is sent exactly as passed in; a key derived from the body stays the same when an
        // identical request is retried.
        header("Idempotency-Key", idempotencyKey)
        setBody(body)
    }
}
