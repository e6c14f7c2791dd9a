package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    /**
     * Looks up a customer profile by mobile number.
     *
     * Sends a **POST** with the request as the JSON body.
     *
     * @param request      The lookup request.
     * @param onResult     Decoded [FindCustomerResponse], or `null` when the
     *                     response is empty, unsuccessful or the request fails.
     */
    override suspend fun findCustomerByMobile(
        request: FindCustomerRequest,
        onResult: (FindCustomerResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "FIND_CUSTOMER_BY_MOBILE")

        try {
            // A fresh key is sent as the "Idempotency-Key" header so the
            // backend can recognise duplicate submissions of this request.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val result = response.bodyAsText()

            // The blank check runs before the status check, so a blank error response returns null
            // without the HTTP error log.
            if (result.isBlank()) {
                onResult(null)
                return
            }

            // Only the body length is logged, so the customer data in the response stays out of
            // the logs.
            SeldaroLogger.d("CustomerNetwork", "findCustomerByMobile: response received, ${result.length} bytes")

            // Non-2xx responses are reported as no result.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "findCustomerByMobile: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing; malformed JSON still throws and ends in the catch below.
            val decoded = getDecoder().decodeFromString(
                FindCustomerResponse.serializer().nullable,
                result,
            )
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is rethrown before the Throwable handler so the coroutine stops instead
            // of reporting a null result; every other failure becomes null.
            if (e is CancellationException) throw e
            // Log the failure and report no result.
            SeldaroLogger.e("CustomerNetwork", "findCustomerByMobile failed: ${e.message}", e)
            onResult(null)
        }
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    companion object {
        /**
         * Access the Koin-managed [CustomerNetwork] singleton.
         */
        fun shared(): CustomerNetwork {
            return KoinPlatform.getKoin().get<CustomerNetwork>()
        }
    }
}
