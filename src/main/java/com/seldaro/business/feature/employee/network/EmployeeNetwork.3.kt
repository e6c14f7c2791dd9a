package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Employee network calls: each posts an idempotent JSON request and hands the
 * decoded reply, or null on any failure, to the caller.
 */
class EmployeeNetwork(
) : BaseNetwork(), IEmployeeNetwork {

    override suspend fun retrieve(request: FetchEmployeeRequest, onResult: (FetchEmployeeResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")

        // Cancellation is rethrown by the first catch so the coroutine stops instead of being
        // reported as a null result; every other failure, including a decode error, ends as
        // onResult(null).
        try {
            // A new key is made on each call, so calling again sends a different key rather than
            // repeating this request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            // A blank body yields null before the status is checked, so a blank error reply is not
            // logged.
            if (raw.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "retrieve(user): response received, ${raw.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A body of JSON null also decodes to a null result.
            onResult(decoder.decodeFromString<FetchEmployeeResponse?>(raw))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            SeldaroLogger.e("EmployeeNetwork", "retrieve(user) failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun deleteEmployee(request: IdRequest, onResult: (DeleteEmployeeResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/workforce/employee/", "DELETE")

        try {
            // Same order as retrieve: blank body, then status, then decode, each failing path
            // giving null.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val raw = response.bodyAsText()
            if (raw.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "deleteEmployee: response received, ${raw.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "deleteEmployee: HTTP ${response.status.value}")
                onResult(null); return
            }
            onResult(decoder.decodeFromString<DeleteEmployeeResponse?>(raw))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            SeldaroLogger.e("EmployeeNetwork", "deleteEmployee failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * Resolved from the global Koin container; fails if no EmployeeNetwork is registered
         * there.
         */
        fun shared(): EmployeeNetwork = KoinPlatform.getKoin().get()
    }
}
