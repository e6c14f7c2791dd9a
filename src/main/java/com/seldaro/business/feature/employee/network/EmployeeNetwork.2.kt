package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.builtins.nullable

public class EmployeeNetwork: BaseNetwork(), IEmployeeNetwork {

    public companion object {
        public fun shared(): EmployeeNetwork = SeldaroKoin.get()
    }

    // MARK: - 1. Update Employee
    override suspend fun updateEmployee(
        request: UpdateEmployeeRequest,
        onResult: (UpdateEmployeeResponse?) -> Unit,
    ) {
        // STEP 1: Build the endpoint URL
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            remoteEndpoint = "/api/workforce/employee/",
            urlKey = "UPDATE_EMPLOYEE",
        )
        // Every path ends in exactly one onResult call, with null for any failure, so callers
        // cannot tell failure kinds apart.
        try {
            // A new key is made on each call, so calling again after a failure is never
            // deduplicated with the earlier attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post(url) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body returns null before the status check, so a blank error response is
            // never logged.
            if (body.isBlank()) { onResult(null); return
            }
            SeldaroLogger.d("EmployeeNetwork", "updateEmployee: response received, ${body.length} bytes")
            // A non-success status yields null even when the body holds data.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing.
            val decoded = decoder.decodeFromString(
                UpdateEmployeeResponse.serializer().nullable,
                body,
            )
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops; the catch-all below would
            // otherwise turn it into a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee failed: ${e.message}", e)
            onResult(null)
        }
    }

    // MARK: - 2. Retrieve Employee
    override suspend fun retrieve(
        request: FetchBusinessEmployeeRequest,
        onResult: (FetchEmployeeResponse?) -> Unit,
    ) {
        // STEP 1: Build the endpoint URL
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            remoteEndpoint = "/api/workforce/employee/",
            urlKey = "RETRIEVE_EMPLOYEE",
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            // Retrieval is also a POST with a JSON body and its own idempotency key.
            val response = client.post(url) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) { onResult(null); return
            }
            SeldaroLogger.d("EmployeeNetwork", "retrieve: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = decoder.decodeFromString(
                FetchEmployeeResponse.serializer().nullable,
                body,
            )
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

}
