package com.seldaro.business.feature.customer.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.CreateCustomerRequest
import com.seldaro.core.feature.customer.network.CreateCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Network calls that create and update customers. Each call sends a POST
 * request with a fresh idempotency key and passes the decoded result, or
 * null on failure, to a callback.
 */
class CustomerNetwork : BaseNetwork(), ICustomerNetwork {
    companion object {
        fun shared(): CustomerNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<CustomerNetwork>()
        }
    }

    /**
     * Calls onResult exactly once with the decoded response or null, unless cancellation or the
     * URL lookup throws.
     */
    override suspend fun createCustomer(request: CreateCustomerRequest, onResult: (CreateCustomerResponse?) -> Unit) {
        // Resolved outside the try, so a failure here reaches the caller instead of becoming
        // onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "CREATE_CUSTOMER")
        try {
            // A new key is made on every call, so calling again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            val body = response.bodyAsText()

            // Checked before the status, so a blank body yields null without logging, even for an
            // error status.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("CustomerNetwork", "createCustomer: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "createCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer turns a literal JSON null body into null instead of
            // throwing.
            val decoded = getDecoder().decodeFromString(CreateCustomerResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (e: Throwable) {
            // Rethrown so cancelling the coroutine stops it rather than being reported as a failed
            // request.
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "createCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "UPDATE_CUSTOMER")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post {
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                this.setBody(request)
            }
            val body = response.bodyAsText()

            // Checked before the status, so a blank body yields null without logging, even for an
            // error status.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            SeldaroLogger.d("CustomerNetwork", "updateCustomer: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("CustomerNetwork", "updateCustomer: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = getDecoder().decodeFromString(UpdateCustomerResponse.serializer().nullable, body)
            onResult(decoded)
        } catch (e: Throwable) {
            // Rethrown so cancelling the coroutine stops it rather than being reported as a failed
            // request.
            if (e is CancellationException) throw e
            SeldaroLogger.e("CustomerNetwork", "updateCustomer failed: ${e.message}", e)
            onResult(null)
        }
    }

}
