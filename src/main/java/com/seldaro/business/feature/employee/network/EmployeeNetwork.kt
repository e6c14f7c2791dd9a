package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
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
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Network calls that find a user and create an employee.
 * Each call posts a JSON body with an idempotency key, decodes the reply and reports
 * the result through the callback.
 */
public class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    /**
     * The callback gets null for a blank body, a non-success status or any failure other than
     * cancellation, so callers cannot tell these cases apart.
     */
    override suspend fun findUser(
        request: FindUserRequest,
        onResult: (FindUserResponse?) -> Unit,
    ) {
        // This lookup sits outside the try, so an error here reaches the caller instead of the
        // callback.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "FIND_USER")
        try {
            // A new key is made on every call, not per request object.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body is reported before the status check, so an empty error reply is never
            // logged as an HTTP error.
            if (body.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "findUser: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "findUser: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding as a nullable type lets a JSON null body become a null result rather than
            // an error.
            onResult(getDecoder().decodeFromString<FindUserResponse?>(body))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops, instead of being turned into
            // a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "findUser failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun createEmployee(
        request: CreateEmployeeRequest,
        onResult: (CreateEmployeeResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "CREATE_EMPLOYEE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "createEmployee: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "createEmployee: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(getDecoder().decodeFromString<CreateEmployeeResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "createEmployee failed: ${e.message}", e)
            onResult(null)
        }
    }

    public companion object {
        /**
         * Each call resolves the instance from the Koin root scope.
         */
        public fun shared(): EmployeeNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<EmployeeNetwork>()
    }
}
