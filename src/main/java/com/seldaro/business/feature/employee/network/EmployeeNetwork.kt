/*
 * Sends the employee calls of the workforce employee API (find a user, create, update, two kinds
 * of retrieve, delete) as JSON POSTs and turns each reply into a typed value. Every method
 * resolves its URL from SeldaroConfig by an operation name, attaches a newly made Idempotency-Key
 * header and the request as the body, then reads the reply through seldaroClient and the decoder
 * from BaseNetwork. The callback methods hand onResult the decoded reply or null, so a caller
 * cannot tell one failure from another. The Async methods return a Result whose failure carries an
 * ApiError chosen by status, body and exception type.
 */
package com.seldaro.business.feature.employee.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.employee.network.CreateEmployeeRequest
import com.seldaro.core.feature.employee.network.CreateEmployeeResponse
import com.seldaro.core.feature.employee.network.FindUserRequest
import com.seldaro.core.feature.employee.network.FindUserResponse
import com.seldaro.core.log.SeldaroLogger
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
import kotlinx.coroutines.CancellationException
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.employee.network.FetchBusinessEmployeeRequest
import com.seldaro.core.feature.employee.network.FetchEmployeeResponse
import com.seldaro.core.feature.employee.network.UpdateEmployeeRequest
import com.seldaro.core.feature.employee.network.UpdateEmployeeResponse
import kotlinx.serialization.builtins.nullable
import com.seldaro.core.feature.employee.network.DeleteEmployeeResponse
import com.seldaro.core.feature.employee.network.FetchEmployeeRequest
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException

/**
 * Network calls that find a user and create an employee.
 * Each call posts a JSON body with an idempotency key, decodes the reply and reports
 * the result through the callback.
 */
public class EmployeeNetwork : BaseNetwork(), IEmployeeNetwork {

    /**
     * Posts the request to the FIND_USER operation and passes onResult the decoded
     * FindUserResponse. It passes null instead when the body is blank, when the status is not 2xx,
     * when decoding fails, or when any exception other than cancellation is thrown inside the try.
     */
    override suspend fun findUser(
        request: FindUserRequest,
        onResult: (FindUserResponse?) -> Unit,
    ) {
        // Resolved before the try, so an exception thrown by SeldaroConfig here reaches the caller
        // directly and onResult is not called at all.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "FIND_USER")
        try {
            // A new key is made on every call, so calling findUser twice with an equal request
            // sends two different keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check runs before the status check. A 500 with an empty body therefore
            // gives null with no HTTP error log, while a 500 with text logs "HTTP 500" and then
            // gives null.
            if (body.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "findUser: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "findUser: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding with the nullable type turns a body that is just the JSON literal null into
            // null instead of throwing. Malformed JSON throws and is handled by the catch below.
            onResult(decoder.decodeFromString<FindUserResponse?>(body))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine actually stops. Every other Throwable is
            // logged and becomes onResult(null), including one thrown by onResult itself, in which
            // case onResult runs a second time.
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "findUser failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as findUser, but for the CREATE_EMPLOYEE operation. It gives null for a blank
     * body, a non-2xx status or any failure, and otherwise the decoded CreateEmployeeResponse.
     */
    override suspend fun createEmployee(
        request: CreateEmployeeRequest,
        onResult: (CreateEmployeeResponse?) -> Unit,
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "CREATE_EMPLOYEE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // As in findUser, a blank body wins over the status, so an empty error reply is not
            // logged as an HTTP error.
            if (body.isBlank()) { onResult(null); return }
            SeldaroLogger.d("EmployeeNetwork", "createEmployee: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "createEmployee: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A body of null decodes to null here, which onResult receives exactly as it would
            // receive a failure.
            onResult(decoder.decodeFromString<CreateEmployeeResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("EmployeeNetwork", "createEmployee failed: ${e.message}", e)
            onResult(null)
        }
    }

    public companion object {
        /**
         * Used as the log tag only by createEmployeeAsync; every other method passes the same text
         * as a literal or a local variable.
         */
        private const val TAG = "EmployeeNetwork"

        /** Shared process-wide instance resolved from the Koin graph. */
        fun shared(): EmployeeNetwork = SeldaroKoin.get<EmployeeNetwork>()
    }

    // MARK: - 1. Update Employee
    override suspend fun updateEmployee(
        request: UpdateEmployeeRequest,
        onResult: (UpdateEmployeeResponse?) -> Unit,
    ) {
        // STEP 1: Build the endpoint URL
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/workforce/employee/",
            name = "UPDATE_EMPLOYEE",
        )
        // The URL comes from a named-argument call with the UPDATE_EMPLOYEE operation. As in the
        // other callback methods, it is resolved outside this try, so a config failure is not
        // reported through onResult.
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // The post(url) overload sets both the URL and the POST method, so this block only
            // adds the content type, the key and the body.
            val response = client.post(url) {
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // A blank body ends the call with null before the status is looked at, the same order
            // as findUser.
            if (body.isBlank()) { onResult(null); return
            }
            SeldaroLogger.d("EmployeeNetwork", "updateEmployee: response received, ${body.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Passing serializer().nullable is the explicit form of decoding as
            // UpdateEmployeeResponse?, so a body of null also reaches onResult as null.
            val decoded = decoder.decodeFromString(
                UpdateEmployeeResponse.serializer().nullable,
                body,
            )
            onResult(decoded)
        } catch (e: Throwable) {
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
            api = "/api/workforce/employee/",
            name = "RETRIEVE_EMPLOYEE",
        )
        // Same flow as updateEmployee for the RETRIEVE_EMPLOYEE operation. Kotlin chooses this
        // retrieve overload when the request's static type is FetchBusinessEmployeeRequest.
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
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

    /**
     * Employee network calls: each posts an idempotent JSON request and hands the
     * decoded reply, or null on any failure, to the caller.
     */

    override suspend fun retrieve(request: FetchEmployeeRequest, onResult: (FetchEmployeeResponse?) -> Unit) {
        // This overload is chosen for a FetchEmployeeRequest and posts to RETRIEVE_FOR_USER
        // instead. Both overloads report a FetchEmployeeResponse, so the caller's request type
        // alone decides which endpoint is used.
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")

        try {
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
            SeldaroLogger.d("EmployeeNetwork", "retrieve(user): response received, ${raw.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null); return
            }
            // Decoded with the nullable type, so a JSON null body gives null, just as the blank
            // and non-2xx paths do.
            onResult(decoder.decodeFromString<FetchEmployeeResponse?>(raw))
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) {
            // Cancellation already left through the clause just above, which Kotlin tries first.
            // This log says retrieve(user), while the HTTP error log above says only retrieve, so
            // a log search for one form misses the other.
            SeldaroLogger.e("EmployeeNetwork", "retrieve(user) failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts the IdRequest to the DELETE operation and reports the decoded DeleteEmployeeResponse
     * or null. It checks blankness first and the status second, like the other callback methods.
     */
    override suspend fun deleteEmployee(request: IdRequest, onResult: (DeleteEmployeeResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/workforce/employee/", "DELETE")

        try {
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


    /**
     * Result form of findUser. Success holds the decoded FindUserResponse, and failure holds an
     * ApiError or the error returned by readCappedResponseBody. Unlike the callback form, the
     * status is checked before blankness, and a body of null is a decode_error because the
     * serializer is not nullable.
     */
    suspend fun findUserAsync(request: FindUserRequest): Result<FindUserResponse> {
        val tag = "EmployeeNetwork"
        val op = "findUser"
        // Made once, before the try. Each call still gets its own key, and the same key is sent
        // however the request below ends.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        return try {
            val client = seldaroClient
            // Here the endpoint is resolved inside the try, so a SeldaroConfig failure ends as a
            // network_error Result rather than escaping.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/workforce/employee/",
                "FIND_USER"
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The numeric status is captured before the body is read, so it can go into every
            // error built below; a 409, for example, leads to apiErrorForErrorBody(409, body).
            val status = response.status.value
            // The return inside getOrElse is a non-local return. If the capped read fails, its
            // error becomes findUserAsync's result unchanged, and neither the status mapping nor
            // the outer catches see it.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            // Status comes before blankness, so a 404 with an empty body reaches
            // apiErrorForErrorBody(404, "") rather than becoming empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for a 2xx status. A 204, or a 200 whose body is only whitespace,
            // becomes ApiError.Server with code empty_response and that status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // A separate try keeps decode failures apart from transport failures: they become
            // decode_error carrying the 2xx status. Its value is the value of the outer try, and
            // so the method's result.
            try {
                val parsed = json.decodeFromString(FindUserResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (error: CancellationException) {
                // Cancellation must propagate instead of being reported as a decode failure
                throw error
            } catch (error: Exception) {
                // Any body that does not match FindUserResponse lands here, including the literal
                // null. The exception's message is copied into the ApiError text.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            // When the client throws a Ktor ResponseException, which carries the failed response,
            // building the ApiError is left to apiErrorForResponseException, given the same tag
            // and operation used in the logs.
            Result.failure(apiErrorForResponseException(error, tag, op))
        } catch (error: HttpRequestTimeoutException) {
            // Listed before the IOException clause. Since Kotlin takes the first catch whose type
            // matches, a request timeout always becomes ApiError.Timeout and never takes the I/O
            // branch.
            SeldaroLogger.e(tag, "$op timed out: ${error.message}", error)
            Result.failure(
                ApiError.Timeout(message = error.message ?: "Request timed out", cause = error)
            )
        } catch (error: IOException) {
            // Other I/O failures, such as a dropped connection, become ApiError.Network with code
            // network_error. A null message falls back to a fixed text.
            SeldaroLogger.e(tag, "$op I/O error: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network I/O error", error)
            )
        } catch (error: Throwable) {
            // Everything else ends here as network_error, with the Throwable kept as the cause;
            // this includes failures from SeldaroConfig or from serializing the request body.
            SeldaroLogger.e(tag, "$op failed: ${error.message}", error)
            Result.failure(
                ApiError.Network("network_error", error.message ?: "Network request failed", error)
            )
        }
    }


    /**
     * Creates an employee. Each call sends a freshly generated `Idempotency-Key` header.
     */
    suspend fun createEmployeeAsync(request: CreateEmployeeRequest): Result<CreateEmployeeResponse>  {
        // Same mapping as findUserAsync for the CREATE_EMPLOYEE operation: status first, then
        // blankness, then decoding into a non-null CreateEmployeeResponse.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The URL is resolved inside the argument list, which is still within the try, so a
            // config failure becomes network_error rather than escaping.
            val response = seldaroClient.post(
                urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                    api = "/api/workforce/employee/",
                    name = "CREATE_EMPLOYEE"
                ),
                block = {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
            )
            val statusCode = response.status.value
            // Logged under the companion's TAG. A failed read is returned as is, without being
            // wrapped in another ApiError.
            val body = readCappedResponseBody(response, TAG, "createEmployee").getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "createEmployee: HTTP error ($statusCode)")
                // Any non-2xx status, a 422 for example, is handed with its body to
                // apiErrorForErrorBody, which builds the ApiError.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "createEmployee: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            try {
                // Once the status is 2xx, its exact value does not matter: a 200 and a 201 with a
                // valid body both give Result.success.
                val decoded = decoder.decodeFromString<CreateEmployeeResponse>(body)
                SeldaroLogger.d(TAG, "createEmployee: success")
                Result.success(decoded)
            } catch (exception: CancellationException) {
                // This clause must come before the Exception clause, because CancellationException
                // is itself an Exception and would otherwise be reported as decode_error.
                throw exception
            } catch (exception: Exception) {
                SeldaroLogger.e(TAG, "createEmployee: 2xx body failed to decode: ${exception.message}", exception)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${exception.message}",
                        statusCode
                    )
                )
            }

        } catch (exception: CancellationException) {
            // Caught first because on the JVM CancellationException is an IllegalStateException.
            // Without this clause the Throwable branch would absorb it and turn a cancelled call
            // into network_error.
            throw exception
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, TAG, "createEmployee"))
        } catch (exception: HttpRequestTimeoutException) {
            // Timeouts keep their own ApiError.Timeout and fall back to "Request timed out" when
            // the exception has no message.
            SeldaroLogger.e(TAG, "createEmployee timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception
                )
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(TAG, "createEmployee I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network I/O error",
                    cause = exception
                )
            )
        } catch (exception: Throwable) {
            // The final branch catches everything the earlier clauses did not, so the method
            // always returns a Result unless it was cancelled.
            SeldaroLogger.e(TAG, "createEmployee failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = exception.message ?: "Network request failed",
                    cause = exception
                )
            )
        }
    }


    /**
     * Sends an employee update and maps the HTTP response, decoding failures and
     * network errors to a Result.
     */
    suspend fun updateEmployeeAsync(request: UpdateEmployeeRequest): Result<UpdateEmployeeResponse> {
        // Same outcomes as the other Async methods for the UPDATE_EMPLOYEE operation. The body
        // helper and the ResponseException mapper are called here as extensions on the response
        // and on the exception.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "UPDATE_EMPLOYEE")
            val httpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value
            // Extension-call form of readCappedResponseBody. Its Result is kept in bodyResult and
            // unwrapped on the next line with the same non-local return.
            val bodyResult = httpResponse.readCappedResponseBody("EmployeeNetwork", "updateEmployee")
            val bodyText = bodyResult.getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: HTTP error (${status})")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            // Checked only after the status has proved to be 2xx; a blank 200 becomes
            // empty_response with httpCode 200.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }
            // return try returns the inner try's value directly: Result.success for a good body,
            // or decode_error when decoding throws.
            return try {
                val decoded = decoder.decodeFromString<UpdateEmployeeResponse>(bodyText)
                SeldaroLogger.d("EmployeeNetwork", "updateEmployee: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown ahead of the Exception clause for the same reason as in the outer
                // chain.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("EmployeeNetwork", "updateEmployee: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Same ApiError mapping as the other methods, written as an extension call on the
            // exception.
            Result.failure(e.apiErrorForResponseException("EmployeeNetwork", "updateEmployee"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("EmployeeNetwork", "updateEmployee failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * Result form of the FetchBusinessEmployeeRequest retrieve, posting to RETRIEVE_EMPLOYEE. A
     * 503 with an error body, for example, becomes apiErrorForErrorBody(503, text).
     */
    suspend fun retrieveAsync(request: FetchBusinessEmployeeRequest): Result<FetchEmployeeResponse> {
        val tag = "EmployeeNetwork"
        val operation = "retrieve"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_EMPLOYEE")
            // post(endpoint) sets the URL and the POST method, so the block adds only the content
            // type, the key and the body.
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Capped read of the response body.
            val statusCode = response.status.value
            // On a failed read, the helper's own error is returned as the method's result and the
            // status is never checked.
            val text = readCappedResponseBody(response, tag, operation).getOrElse {
                return Result.failure(it)
            }

            // Only a 2xx status counts as success; otherwise the body is
            // mapped to an error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }

            // Reject blank bodies explicitly.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode))
            }

            // This try is an expression. Its success value becomes the value of the outer try,
            // while the decode branch returns explicitly; both leave with a Result.
            try {
                val decoded = decoder.decodeFromString(FetchEmployeeResponse.serializer(), text)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                // Carries the 2xx statusCode, so a caller can tell a 200 that would not decode
                // from a transport failure.
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException is passed to the shared mapper with the operation name
            // retrieve, which is also used in this method's logs.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }


    /**
     * Result form of the FetchEmployeeRequest retrieve, posting to RETRIEVE_FOR_USER and logging
     * under the action name retrieveForUser.
     */
    suspend fun retrieveForUserAsync(request: FetchEmployeeRequest): Result<FetchEmployeeResponse> {
        val logSubject = "EmployeeNetwork"
        val action = "retrieveForUser"

        // One idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()

        // Used as a statement rather than a value, so every path inside it and in each catch has
        // to end in an explicit return.
        try {
            val api = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "RETRIEVE_FOR_USER")

            val response = api.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // resBody keeps the capped read's Result. On failure, the next line returns that error
            // from the method itself.
            val resBody = readCappedResponseBody(response, logSubject, action)
            val body = resBody.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logSubject, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(logSubject, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            // Reached only for a non-blank 2xx body; decoding into the non-null type makes a null
            // body a decode_error.
            try {
                val decoded = decoder.decodeFromString<FetchEmployeeResponse>(body)
                SeldaroLogger.d(logSubject, "$action: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logSubject, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each catch returns its own Result because the try's value is not used.
            return Result.failure(apiErrorForResponseException(e, logSubject, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logSubject, "$action timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logSubject, "$action I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logSubject, "$action failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }


  /**
   * Result form of deleteEmployee for the DELETE operation. After the body is read, the when below
   * picks one of three outcomes in the same order as the other Async methods: status, then
   * blankness, then decoding.
   */
  suspend fun deleteEmployeeAsync(request: IdRequest): Result<DeleteEmployeeResponse> {
    val tag = "EmployeeNetwork"
    val operation = "deleteEmployee"
    // Fresh idempotency key for this request.
    val idem = IdempotencyKey.fresh()
    return try {
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/workforce/employee/", "DELETE")
      val response = seldaroClient.post {
        method = HttpMethod.Post
        url(endpoint)
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idem)
        setBody(request)
      }
      val status = response.status.value
      val body =
        readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
      when {
        // The first matching branch wins, so a 400 with an empty body goes to
        // apiErrorForErrorBody(400, "") rather than becoming empty_response.
        !response.status.isSuccess() -> {
          SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
          Result.failure(apiErrorForErrorBody(status, body))
        }
        body.isBlank() -> {
          // An empty 2xx is reported as its own failure rather than as a decode error.
          SeldaroLogger.e(tag, "$operation: blank response body")
          Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
        }
        else -> {
          // A decode failure, such as a 200 whose body is the JSON literal null, becomes
          // decode_error carrying status 200.
          try {
            val decoded = decoder.decodeFromString(DeleteEmployeeResponse.serializer(), body)
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
          } catch (decodeEx: CancellationException) {
            // Must come ahead of the Exception clause, which would otherwise also match a
            // CancellationException.
            throw decodeEx
          } catch (decodeEx: Exception) {
            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
            Result.failure(
              ApiError.Server(
                "decode_error",
                "Response could not be decoded: ${decodeEx.message}",
                status,
              ),
            )
          }
        }
      }
    } catch (e: CancellationException) {
      throw e // never swallow coroutine cancellation
    } catch (e: ResponseException) {
      // Like the other Async methods, this branch does not log; the tag and operation go to the
      // mapper instead.
      Result.failure(apiErrorForResponseException(e, tag, operation))
    } catch (e: HttpRequestTimeoutException) {
      SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
      // Timeout is mapped before the IOException branch, so it keeps its own error type here as
      // well.
      Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
      Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
      // The catch-all keeps the Throwable as the cause, so the original exception can still be
      // inspected through the ApiError.
      Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }

}
