package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.refund.RefundResult
import com.seldaro.commerce.paymentgateway.refund.RefundStatus
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Shared HTTP transport for the gateway providers: one JSON codec, the Ktor
 * requests and the mapping of failures to [PaymentResult] / [RefundResult].
 *
 * HTTP error responses map to an error result; timeouts, network and decode
 * errors map to an error result flagged `outcomeUnknown = true` (the provider
 * may have charged or refunded).
 */
internal object ProviderTransport {

    /** Codec for provider payloads. */
    val json: Json = AppJson.json

    /**
     * POST a payment create/capture/authorize and decode the [PaymentResult].
     *
     * A non-blank [idempotencyKey] is sent as the `Idempotency-Key` header.
     * [operation] is only the human-readable verb used in error messages.
     */
    suspend inline fun <reified REQ : Any> postPayment(
        tag: String,
        provider: String,
        url: String,
        body: REQ,
        idempotencyKey: String,
        operation: String,
        /** paymentId echoed into the error result. */
        paymentId: String = "",
    ): PaymentResult = try {
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            // A blank key sends no header, so the provider gets nothing to match a retried request
            // against.
            if (idempotencyKey.isNotBlank()) header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }
        // A body that fails to decode falls through to the Throwable branch and is reported as
        // outcome-unknown, since the request itself may have gone through.
        json.decodeFromString<PaymentResult>(response.bodyAsText())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        val status = e.response.status.value
        SeldaroLogger.e(tag, "$operation: HTTP $status")
        PaymentResult(
            paymentId = paymentId,
            status = "error",
            provider = provider,
            error = "Payment $operation rejected (HTTP $status)",
        )
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e(tag, "$operation timed out: ${e.message}")
        PaymentResult(
            paymentId = paymentId,
            status = "error",
            provider = provider,
            error = "Payment $operation timed out — outcome unknown",
            ambiguous = true,
        )
    } catch (e: Throwable) {
        SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
        PaymentResult(
            paymentId = paymentId,
            status = "error",
            provider = provider,
            error = "Payment $operation could not be confirmed — outcome unknown",
            ambiguous = true,
        )
    }

    /** GET a payment from [url] and decode the [PaymentResult]. */
    suspend fun getPayment(
        tag: String,
        provider: String,
        url: String,
        paymentId: String,
    ): PaymentResult = try {
        json.decodeFromString<PaymentResult>(
            seldaroClient.get { url(url) }.bodyAsText()
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        val status = e.response.status.value
        SeldaroLogger.e(tag, "getPayment: HTTP $status")
        PaymentResult(
            paymentId = paymentId,
            status = "error",
            provider = provider,
            error = "Payment lookup rejected (HTTP $status)",
        )
    } catch (e: Throwable) {
        SeldaroLogger.e(tag, "getPayment failed: ${e.message}", e)
        PaymentResult(
            paymentId = paymentId,
            status = "error",
            provider = provider,
            error = "Payment lookup failed — connection error",
            ambiguous = true,
        )
    }

    /**
     * POST a refund and decode the [RefundResult]. A non-blank [idempotencyKey]
     * is sent as the `Idempotency-Key` header.
     */
    suspend inline fun <reified REQ : Any> postRefund(
        tag: String,
        url: String,
        body: REQ,
        idempotencyKey: String,
        paymentId: String,
    ): RefundResult = try {
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            if (idempotencyKey.isNotBlank()) header("Idempotency-Key", idempotencyKey)
            setBody(body)
        }
        json.decodeFromString<RefundResult>(response.bodyAsText())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ResponseException) {
        val status = e.response.status.value
        SeldaroLogger.e(tag, "refund: HTTP $status")
        RefundResult(
            paymentId = paymentId,
            status = RefundStatus.FAILED,
            error = "Refund rejected (HTTP $status)",
        )
    } catch (e: Throwable) {
        SeldaroLogger.e(tag, "refund failed: ${e.message}", e)
        RefundResult(
            paymentId = paymentId,
            status = RefundStatus.FAILED,
            error = "Refund could not be confirmed — outcome unknown",
            ambiguous = true,
        )
    }
}
