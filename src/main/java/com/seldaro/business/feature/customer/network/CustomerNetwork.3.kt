package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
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

/**
 * Customer retrieval and paginated fetch calls, which build the HTTP request,
 * send it, and decode the customer response for the caller's callback.
 */
class CustomerNetwork : BaseNetwork(), ICustomerNetwork {

    /**
     * Every failure (blank body, non-2xx status, transport or decode error) is reported as null
     * through onResult. Cancellation is the one case that propagates without a callback.
     */
    override suspend fun retrieveCustomer(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/customer/",
            "RETRIEVE_CUSTOMER"
        )
        try {
            // A new key is generated on each call, so calling again is sent as a separate request
            // rather than a repeat of an earlier one.
            val key = IdempotencyKey.fresh()
            val resp = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val payload = resp.bodyAsText()
            // A blank body returns null before the status check, so an empty error response is not
            // logged as an HTTP error.
            if (payload.isBlank()) { onResult(null); return }
            SeldaroLogger.d("CustomerNetwork", "retrieveCustomer: response received, ${payload.length} bytes")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "retrieveCustomer: HTTP ${resp.status.value}")
                onResult(null); return
            }
            // The nullable serializer makes a literal JSON null body decode to null instead of
            // throwing.
            onResult(getDecoder().decodeFromString(FetchCustomerResponse.serializer().nullable, payload))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation reaches the caller instead of becoming a null
            // result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "retrieveCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun fetchPaginated(
        request: FetchCustomerRequest,
        onResult: (FetchCustomerResponse?) -> Unit,
    ) {
        // Posts to the same endpoint as retrieveCustomer. The requested page travels in the
        // request body.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/customer/",
            "RETRIEVE_CUSTOMER"
        )
        try {
            val key = IdempotencyKey.fresh()
            val resp = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val payload = resp.bodyAsText()
            if (payload.isBlank()) {
                SeldaroLogger.e("CustomerNetwork", "fetchPaginated: null response or payload")
                onResult(null); return
            }
            SeldaroLogger.d("CustomerNetwork", "fetchPaginated page=${request.page}: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "fetchPaginated: HTTP ${resp.status.value}")
                onResult(null); return
            }
            onResult(getDecoder().decodeFromString(FetchCustomerResponse.serializer().nullable, payload))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "fetchPaginated failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * Resolved from Koin on every call, so CustomerNetwork must be registered before first
         * use.
         */
        fun shared(): CustomerNetwork = KoinPlatform.getKoin().get()
    }
}
