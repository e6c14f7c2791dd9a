/*
 * Sends a payout-schedule creation request as a JSON POST and reports the outcome through the
 * onResult callback instead of a return value. A new idempotency key is generated on every invoke.
 * The raw body is read as text, checked for blankness and then for HTTP status, and finally
 * decoded with the shared PayoutNetwork json instance. Any failure inside the try block other than
 * cancellation is logged and turned into a null result.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.CreatePayoutScheduleRequest
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

// Creates a payout schedule.
internal class PayoutNetworkCreateSchedule(
    private val onResult: (PayoutScheduleActionResponse?) -> Unit,
    private val network: PayoutNetwork,
    private val request: CreatePayoutScheduleRequest?
) {

    suspend operator fun invoke() {
        // Resolved outside the try block, so an exception from the config lookup reaches the
        // caller and onResult is not invoked.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/payout/schedule/", "CREATE_PAYOUT_SCHEDULE")

        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("PayoutNetwork", "createSchedule: blank response")
                onResult(null)
                return
            }

            SeldaroLogger.d("PayoutNetwork", "createSchedule: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PayoutNetwork", "createSchedule: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val json = network.json.decodeFromString(
                PayoutScheduleActionResponse.serializer().nullable,
                text
            )
            onResult(json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PayoutNetwork", "createSchedule failed: ${e.message}", e)
            onResult(null)
        }
    }
}
