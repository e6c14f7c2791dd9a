/*
 * Sends transaction operations to the REST backend as JSON POSTs through a Ktor client and returns
 * each outcome as a Result holding either the decoded response or an ApiError. Every call resolves
 * its endpoint through SeldaroConfig, sets an Idempotency-Key header and reads the body through
 * readCappedResponseBody. It then checks the HTTP status, a blank body and decodability, in that
 * order, before failOnErrorEnvelope inspects the decoded envelope. Read operations share
 * readTransactions, while create, update, delete, payment, refund, verify and export repeat the
 * same sequence inline with their own response types. Payment and refund keys are derived from the
 * request through moneyIdempotencyKey, and every other call draws a fresh key. The deprecated
 * callback methods wrap the async ones and hand the callback the success value or null.
 */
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
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlin.ReplaceWith
import kotlin.Result

private const val TAG = "TransactionNetwork"

/**
 * Every POST goes through this client, which defaults to the shared seldaroClient.
 */
class TransactionNetwork(
    private val client: HttpClient = seldaroClient,
) : BaseNetwork(), ITransactionNetwork {
    /**
     * shared() looks the instance up in Koin's root scope on every call, so a TransactionNetwork
     * definition must be registered before first use. The other members are route constants and
     * the two envelope readers that readTransactions passes by reference to failOnErrorEnvelope.
     */
    companion object {
        /**
         * Koin-managed instance. Resolves `TransactionNetwork` from the root scope.
         */
        fun shared(): TransactionNetwork = KoinPlatform.getKoin().scopeRegistry.rootScope.get()

        /**
         * Inside the class this tag is the one resolved, ahead of the file-level TAG with the same
         * text; log lines from readTransactions and processPaymentAsync carry it.
         */
        private const val TAG = "TransactionNetwork"
        /**
         * Base route given to getRestApiEndPointFor by readTransactions only; the other operations
         * write "/api/transaction" inline, so changing it here moves only the reads.
         */
        private const val BASE_ROUTE = "/api/transaction"

        /**
         * Route used only by retrieveTransaction; the async reads pass their own routes, such as
         * "/retrieve" and "/search".
         */
        private const val GROUP = "/transaction"

        /** Maps a [RetrieveTransactionResponse] to its status string. */
        internal fun readTransactionsStatus(response: RetrieveTransactionResponse): String =
            response.status

        /** Maps a [RetrieveTransactionResponse] to its message, or null when blank. */
        internal fun readTransactionsMessage(response: RetrieveTransactionResponse): String? =
            response.message.takeIf { it.isNotBlank() }
    }

    // ─── Idempotency ────────────────────────────────────────────────

    // Derives an Idempotency-Key from the operation, the serialized request body and, when it
    // is not blank, the user id, so resubmitting the same request yields the same key.
    internal fun idempotencyKeyFor(request: ProcessPaymentRequest): String =
        moneyIdempotencyKey("processPayment", request, ProcessPaymentRequest.serializer(), userId = request.userId)

    /**
     * No user id is passed, so a refund key is built only from the operation name, the request and
     * the hash of its serialized form.
     */
    internal fun idempotencyKeyFor(request: ProcessRefundRequest): String =
        moneyIdempotencyKey("processRefund", request, ProcessRefundRequest.serializer())

    /**
     * The request is serialized with decoder before hashing, so the key follows that Json
     * configuration: a field left at its default affects the hash only when defaults are encoded.
     * A user id of "" or "  " is turned into null, so it counts the same as no user id.
     */
    private fun <T : Any> moneyIdempotencyKey(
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
        header("Idempotency-Key", idempotencyKey)
        setBody(body)
    }

    /**
     * Live [ITransactionNetwork] over the BFF `/api/transaction` REST contract.
     *
     * Every POST carries an `Idempotency-Key` header, freshly generated per call
     * via [IdempotencyKey].
     */

    suspend fun retrieveTransaction(
        body: RetrieveTransactionRequest?,
    ): Result<RetrieveTransactionResponse?> =
        readTransactions(method = "retrieveTransaction", route = GROUP, body = body)

    /**
     * POSTs [body] to [route] under the transaction endpoint and maps HTTP,
     * decoding and transport failures to typed [ApiError]s.
     */
    private suspend fun readTransactions(
        method: String,
        route: String,
        body: RetrieveTransactionRequest? = null,
    ): Result<RetrieveTransactionResponse> {
        // A new key on every call, even when the same read is repeated; unlike payments and
        // refunds, nothing here is derived from the request body.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        // The labelled run lets each check below leave with its own Result through return@attempt,
        // while the outer catches still cover sending the request and reading the body.
        val result: Result<RetrieveTransactionResponse> = try {
            run attempt@{
                // Resolved on every call, so the endpoint always reflects the configuration that
                // SeldaroConfig.shared() returns at that moment.
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(BASE_ROUTE, route)
                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
                // The numeric status, for example 200 or 503, is kept for the log lines and for
                // every ApiError built below.
                val status = response.status.value
                // The body is read before the status is checked so that an error reply's text can
                // go to apiErrorForErrorBody; a failed read returns its own failure unchanged and
                // skips every later check.
                val bodyText = readCappedResponseBody(response, TAG, method)
                    .getOrElse { return@attempt Result.failure(it) }
                // A non-2xx reply, for example 404 or 500, fails here with the error built from
                // status and body, before blankness or decoding are considered.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$method: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, bodyText))
                }
                // Reached only on 2xx: a body of "" or only whitespace, as with a 204, becomes
                // empty_response carrying that status.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(TAG, "$method: blank response body")
                    return@attempt Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    // The target type comes from the reified type argument; malformed JSON or a
                    // shape mismatch throws and is caught below as decode_error.
                    val decoded = json.decodeFromString<RetrieveTransactionResponse>(bodyText)
                    // Success is logged at debug level, while every failure path logs at error
                    // level, with the exception attached where there is one.
                    SeldaroLogger.d(TAG, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                    // Keeps the 2xx status on the error, so callers can tell a decode failure on a
                    // 200 apart from an HTTP error.
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Checked before the other catches, because the Throwable branch would otherwise turn
            // a cancelled coroutine into a network_error result.
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client is configured to validate status codes and throw;
            // otherwise a non-2xx reply is handled above from the response itself.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException one, because Ktor's
            // HttpRequestTimeoutException is an IOException subtype and would otherwise be
            // reported as network_error.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // Connection and socket failures land here; when the exception has no message, the
            // fixed text is used instead.
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Any other exception or error is reported under the same network_error code as I/O
            // failures, with the original kept as the cause.
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
        // Applied to every outcome; the companion readers give it the envelope status and a
        // message that is null when blank.
        return result.failOnErrorEnvelope(
            TAG,
            method,
            ::readTransactionsStatus,
            ::readTransactionsMessage,
        )
    }


    /**
     * Creates a transaction and returns the server's envelope response.
     *
     * Issues a single attempt, sending a freshly generated `Idempotency-Key` header.
     *
     * @param request body containing the transaction to create.
     * @return the create response; `Result.failure` on any transport/server error.
     */
    override suspend fun createAsync(request: CreateTransactionRequest): Result<CreateTransactionResponse> {
        // A fresh key on each create call, so calling createAsync again after a timeout sends a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val networkName = "TransactionNetwork"
        val operation = "create"

        // Unlike readTransactions, the labelled run wraps the whole try, so return@create leaves
        // the try expression with that Result and skips the catches.
        val result: Result<CreateTransactionResponse> = run create@{
            try {
                // The route is "/create" under "/api/transaction"; the base string is written out
                // here instead of taken from BASE_ROUTE.
                val path = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/transaction",
                    "/create"
                )

                val response: HttpResponse = client.post(path) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val statusCode = response.status.value
                val bodyResult = readCappedResponseBody(response, networkName, operation)
                // A failed body read returns at once, so the getOrThrow on the next line cannot
                // throw.
                bodyResult.exceptionOrNull()?.let { return@create Result.failure(it) }
                val body = bodyResult.getOrThrow()

                // The status is checked only after the body is in hand, so the error mapper sees
                // the server's error text.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(networkName, "$operation: HTTP error ($statusCode)")
                    return@create Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // For example, a 201 with an empty body fails as empty_response with httpCode 201.
                if (body.isBlank()) {
                    SeldaroLogger.e(networkName, "$operation: blank response body")
                    return@create Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                }

                try {
                    // Uses the explicit CreateTransactionResponse serializer; malformed JSON or a
                    // shape mismatch throws and is caught below.
                    val decoded = json.decodeFromString(CreateTransactionResponse.serializer(), body)
                    SeldaroLogger.d(networkName, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        networkName,
                        "$operation: 2xx body failed to decode: ${e.message}",
                        e
                    )
                    // The 2xx status stays on the error, so a decode failure on a 200 can be told
                    // apart from an HTTP error.
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, networkName, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(networkName, "$operation timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e
                    )
                )
            } catch (e: IOException) {
                SeldaroLogger.e(networkName, "$operation I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network("network_error", e.message ?: "Network I/O error", e)
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(networkName, "$operation failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network("network_error", e.message ?: "Network request failed", e)
                )
            }
        }

        // Passes the envelope status and its message with blank turned into null: "  " gives null,
        // and a non-blank message passes through unchanged.
        return result.failOnErrorEnvelope(
            "TransactionNetwork",
            "create",
            { it.status },
            { it.message.takeIf { message -> message.isNotBlank() } }
        )
    }


    // Maps a create response to its status.
    private fun createAsyncStatus(it: CreateTransactionResponse): String = it.status

    // Maps a create response to its message; a blank message becomes null.
    private fun createAsyncMessage(it: CreateTransactionResponse): String? = it.message.ifBlank { null }

    /**
     * Reads under "/retrieve" with the method name "retrieve", which appears in readTransactions'
     * log lines; fetchPaginatedAsync uses the same route under another name.
     */
    override suspend fun retrieveAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> = readTransactions(
        method = "retrieve",
        route = "/retrieve",
        body = request
    )


    /**
     * Instance tag used by getByClientRefAsync and updateAsync; it has the same text as TAG.
     */
    private val tag = "TransactionNetwork"
    /**
     * Looks a transaction up by its client reference through the shared "/search" read.
     * Surrounding whitespace is dropped, so " ab " and "ab" look up the same transaction.
     */
    suspend fun getByClientRefAsync(clientRef: String): Result<Transaction> =
        readTransactions("getByClientRef", "/search", RetrieveTransactionRequest(clientRef = clientRef.trim()))
            .unwrapEnvelope(tag, "getByClientRef", { it.status }, { it.message }, { it.payload?.firstOrNull() })

    /**
     * Builds the outcome as one if/else chain instead of labelled returns, with each branch
     * yielding its Result directly, in the same order of checks as readTransactions.
     */
    override suspend fun updateAsync(request: UpdateTransactionRequest): Result<UpdateTransactionResponse> {
        val action = "update"
        // A fresh key per call, so two identical updates are sent under different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val result: Result<UpdateTransactionResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/transaction",
                "/update",
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, action)
            val bodyFailure = bodyResult.exceptionOrNull()
            // A failed body read takes priority over the HTTP status: even a 500 whose body could
            // not be read reports the read error, not an HTTP error.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Non-2xx is tested before blankness, so a blank error body still goes to
                // apiErrorForErrorBody and not to empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$action: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = decoder.decodeFromString(UpdateTransactionResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$action: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Logged and mapped under tag and action "update", the same names the success path
            // uses.
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A blank envelope message is reported as no message.
        return result.failOnErrorEnvelope(tag, action, { it.status }) {
            it.message.takeIf { message -> message.isNotBlank() }
        }
    }


    /**
     * Delete a transaction on the server.
     */
    override suspend fun deleteAsync(request: DeleteTransactionRequest): Result<DeleteTransactionResponse> {
        // A fresh key per delete, so repeating a delete sends a new key each time.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransactionNetwork"
        val op = "delete"
        // The branches test success first and the error status last, but the outcomes match the
        // other operations: read failure, then HTTP error, then blank body, then decode.
        val outcome: Result<DeleteTransactionResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/delete")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                // The body could not be read (e.g. it exceeded the size cap)
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // A 2xx with any non-blank body goes on to decoding, while a 204 with no body
                // fails as empty_response.
                if (response.status.isSuccess()) {
                    if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString<DeleteTransactionResponse>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                } else {
                    // A non-2xx reply, blank or not, goes to apiErrorForErrorBody with its status,
                    // for example 409.
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope status, plus a message reduced to null when blank.
        return outcome.failOnErrorEnvelope(
            "TransactionNetwork",
            "delete",
            { it.status },
            { raw -> raw.message.takeIf { it.isNotBlank() } },
        )
    }

    // The async lookups (by wallet, user, customer and order) each forward their request
    // to the shared transaction read with a fixed method name and the "/search" route.

    override suspend fun getByWalletAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByWallet", "/search", request)

    /**
     * Uses the same route and request shape as getByWalletAsync; only the method name that
     * readTransactions puts in its log lines differs.
     */
    override suspend fun getByUserAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByUser", "/search", request)

    override suspend fun getByCustomerAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByCustomer", "/search", request)

    override suspend fun getByOrderAsync(request: RetrieveTransactionRequest): Result<RetrieveTransactionResponse> =
        readTransactions("getByOrder", "/search", request)


    /**
     * Runs the same request and check sequence as updateAsync, but keys the request from its
     * content instead of a fresh value.
     */
    override suspend fun processPaymentAsync(request: ProcessPaymentRequest): Result<ProcessPaymentResponse> {
        // Computed before the request from the operation name, the body hash and a non-blank
        // userId, so repeating a call with an identical request feeds forRequest the same inputs;
        // every operation except this one and processRefundAsync draws a fresh key.
        val idempotencyKey = idempotencyKeyFor(request)
        val json = decoder
        val result: Result<ProcessPaymentResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/process-payment")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, "processPayment")
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "processPayment: HTTP error ($status)")
                    // Non-2xx is tested before blankness here too, so an empty error body still
                    // yields the mapped HTTP error.
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "processPayment: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(ProcessPaymentResponse.serializer(), body)
                        SeldaroLogger.d(TAG, "processPayment: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "processPayment: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Logged and mapped under the literal "processPayment", the same name used on every
            // other path of this method.
            Result.failure(apiErrorForResponseException(e, TAG, "processPayment"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "processPayment timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "processPayment I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "processPayment failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx reply can still carry an error envelope; turn it into a failure.
        return result.failOnErrorEnvelope(
            TAG,
            "processPayment",
            { it.status },
            { it.message.takeIf(String::isNotBlank) },
        )
    }


    /**
     * Mirrors processPaymentAsync, with a when on success in place of if/else; the refund key is
     * derived from the request without a user id.
     */
    override suspend fun processRefundAsync(
        request: ProcessRefundRequest
    ): Result<ProcessRefundResponse> {
        // Built from the refund request's serialized form, so two refunds with identical bodies
        // give forRequest the same inputs.
        val idempotencyKey = idempotencyKeyFor(request)
        val json = decoder
        val tag = "TransactionNetwork"
        val op = "processRefund"
        val raw: Result<ProcessRefundResponse> = try {
            // The URL is set inside the builder with url(...) instead of being passed to post; the
            // resulting request is the same.
            val response: HttpResponse = client.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/process-refund"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, op)
            val bodyError = bodyResult.exceptionOrNull()

            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The success branch handles blank bodies and decoding, and the else branch sends
                // every non-2xx to apiErrorForErrorBody, blank body included.
                when {
                    response.status.isSuccess() -> {
                        if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$op: blank response body")
                            Result.failure(
                                ApiError.Server(
                                    code = "empty_response",
                                    message = "Server returned empty response",
                                    httpCode = status
                                )
                            )
                        } else {
                            try {
                                val result = json.decodeFromString<ProcessRefundResponse>(body)
                                SeldaroLogger.d(tag, "$op: success")
                                Result.success(result)
                            } catch (e: CancellationException) {
                                // Cancellation must propagate instead of becoming a decode error.
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        code = "decode_error",
                                        message = "Response could not be decoded: ${e.message}",
                                        httpCode = status
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }

        // A blank message becomes null through ifBlank: "" and "  " both give null.
        return raw.failOnErrorEnvelope(
            "TransactionNetwork",
            "processRefund",
            { it.status },
            { it.message.ifBlank { null } }
        )
    }

    // Transaction REST API.
    // Endpoint: POST /api/transaction/retrieve
    // Each call sends a fresh Idempotency-Key header.

    // --- Verify ---
    // Live transaction-state check by transaction ID.
    override suspend fun verifyTransactionAsync(request: VerifyTransactionRequest): Result<VerifyTransactionResponse> {
        // A fresh key; the verify request is posted to the retrieve route and decoded as a
        // retrieve envelope.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operationName = "verifyTransaction"
        val tag = "TransactionNetwork"
        // Typed as RetrieveTransactionResponse because the reply is a list envelope, narrowed to
        // one transaction only after the envelope check.
        val result: Result<RetrieveTransactionResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/transaction",
                    "/retrieve",
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // fold turns the body-read Result into the outcome: a read failure passes through
            // onFailure unchanged, and onSuccess runs the status, blank and decode checks.
            readCappedResponseBody(response, tag, operationName).fold<Result<RetrieveTransactionResponse>, String>(
                    onSuccess = { body ->
                        if (!response.status.isSuccess()) {
                            SeldaroLogger.e(tag, "$operationName: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, body))
                        } else if (body.isBlank()) {
                            SeldaroLogger.e(tag, "$operationName: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                        } else {
                            try {
                                val decoded = json.decodeFromString<RetrieveTransactionResponse>(body)
                                SeldaroLogger.d(tag, "$operationName: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(tag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        statusCode,
                                ))
                            }
                        }
                    },
                    onFailure = { error -> Result.failure(error) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operationName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operationName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operationName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Unlike the other operations, the message is passed unfiltered, so a blank message is
        // handed on as it is; map then runs only on a success.
        return result.failOnErrorEnvelope(
                "TransactionNetwork",
                "verifyTransaction",
                { it.status },
                { it.message },
        ).map { wrapper ->
            // Only the first transaction of the payload is returned; null when there is none.
            VerifyTransactionResponse(
                    status = wrapper.status,
                    message = wrapper.message,
                    payload = wrapper.payload?.firstOrNull(),
            )
        }
    }


    private fun verifyTransactionAsyncStatus(it: RetrieveTransactionResponse): String = it.status
    private fun verifyTransactionAsyncMessage(it: RetrieveTransactionResponse): String? =
        if (it.message.isNullOrBlank()) null else it.message

    /**
     * Same sequence as updateAsync, with the export response type and the route "/export".
     */
    override suspend fun exportTransactionsAsync(request: ExportTransactionsRequest): Result<ExportTransactionsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransactionNetwork"
        val operation = "exportTransactions"

        val result: Result<ExportTransactionsResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/transaction", "/export")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The numeric status travels into every ApiError built below, including decode_error
            // on a 2xx.
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Non-2xx first, so an error reply with an empty body still maps through
                // apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // A 2xx body that cannot be decoded is reported as a server error
                    try {
                        val decoded = json.decodeFromString(ExportTransactionsResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // A null or blank message is passed on as null, and the status as it is.
        return result.failOnErrorEnvelope(
            "TransactionNetwork",
            "exportTransactions",
            { it.status },
            { if (it.message.isNullOrBlank()) null else it.message }
        )
    }


    /**
     * Posts to "/retrieve" like retrieveAsync; only the method name used in readTransactions' log
     * lines differs.
     */
    override suspend fun fetchPaginatedAsync(
        request: RetrieveTransactionRequest
    ): Result<RetrieveTransactionResponse> =
        readTransactions(
            method = "fetchPaginated",
            route = "/retrieve",
            body = request
        )

    @Deprecated(
        message = "Use createAsync",
        replaceWith = ReplaceWith("createAsync(request)")
    )
    /**
     * Suspends until createAsync finishes, then calls onResult exactly once on the same coroutine;
     * every kind of failure reaches it as null, so the ApiError is dropped.
     */
    override suspend fun create(
        request: CreateTransactionRequest,
        onResult: (CreateTransactionResponse?) -> Unit
    ) {
        onResult(createAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use retrieveAsync",
        replaceWith = ReplaceWith("retrieveAsync(request)")
    )
    /**
     * onResult gets null for a timeout as well as for an HTTP or decode error, while a success
     * always gives a non-null response.
     */
    override suspend fun retrieve(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(retrieveAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use updateAsync",
        replaceWith = ReplaceWith("updateAsync(request)")
    )
    /**
     * An exception thrown by onResult propagates to the caller of update, because the callback
     * runs outside the Result handling.
     */
    override suspend fun update(
        request: UpdateTransactionRequest,
        onResult: (UpdateTransactionResponse?) -> Unit
    ) {
        onResult(updateAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use deleteAsync",
        replaceWith = ReplaceWith("deleteAsync(request)")
    )
    /**
     * The deletion outcome reaches the caller only through onResult; the function itself returns
     * Unit.
     */
    override suspend fun delete(
        request: DeleteTransactionRequest,
        onResult: (DeleteTransactionResponse?) -> Unit
    ) {
        onResult(deleteAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByWalletAsync",
        replaceWith = ReplaceWith("getByWalletAsync(request)")
    )
    /**
     * Cancellation is rethrown inside readTransactions, so a caller cancelled mid-request never
     * has onResult invoked.
     */
    override suspend fun getByWallet(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByWalletAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByUserAsync",
        replaceWith = ReplaceWith("getByUserAsync(request)")
    )
    /**
     * Forwards to getByUserAsync, with the same "/search" read and null on any failure.
     */
    override suspend fun getByUser(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByUserAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByCustomerAsync",
        replaceWith = ReplaceWith("getByCustomerAsync(request)")
    )
    /**
     * Forwards to getByCustomerAsync; the callback cannot tell a network failure from an error
     * envelope, since both arrive as null.
     */
    override suspend fun getByCustomer(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByCustomerAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use getByOrderAsync",
        replaceWith = ReplaceWith("getByOrderAsync(request)")
    )
    /**
     * Forwards to getByOrderAsync, and onResult runs only after the request completes or fails.
     */
    override suspend fun getByOrder(
        request: RetrieveTransactionRequest,
        onResult: (RetrieveTransactionResponse?) -> Unit
    ) {
        onResult(getByOrderAsync(request).getOrNull())
    }

    // The deprecated callback-style wrappers delegate to the async functions and pass the
    // successful value to the callback, or null on failure.

  @Deprecated(
    message = "Use processPaymentAsync",
    replaceWith = ReplaceWith("processPaymentAsync(request)"),
  )
  /**
   * Expression-bodied, so it returns whatever onResult returns, which is Unit; the key still comes
   * from idempotencyKeyFor, so repeated calls with the same request use the same inputs.
   */
  override suspend fun processPayment(request: ProcessPaymentRequest, onResult: (ProcessPaymentResponse?) -> Unit) =
    onResult(processPaymentAsync(request).getOrNull())

  @Deprecated(
    message = "Use processRefundAsync",
    replaceWith = ReplaceWith("processRefundAsync(request)"),
  )
  /**
   * Forwards to processRefundAsync, so the refund key is still derived from the request rather
   * than drawn fresh.
   */
  override suspend fun processRefund(request: ProcessRefundRequest, onResult: (ProcessRefundResponse?) -> Unit) =
    onResult(processRefundAsync(request).getOrNull())

  @Deprecated(
    message = "Use verifyTransactionAsync",
    replaceWith = ReplaceWith("verifyTransactionAsync(request)"),
  )
  /**
   * The callback receives the narrowed VerifyTransactionResponse, whose payload is a single
   * transaction or null.
   */
  override suspend fun verifyTransaction(request: VerifyTransactionRequest, onResult: (VerifyTransactionResponse?) -> Unit) =
    onResult(verifyTransactionAsync(request).getOrNull())

  @Deprecated(
    message = "Use exportTransactionsAsync",
    replaceWith = ReplaceWith("exportTransactionsAsync(request)"),
  )
  /**
   * Forwards to exportTransactionsAsync; an export whose envelope fails the check reaches onResult
   * as null.
   */
  override suspend fun exportTransactions(request: ExportTransactionsRequest, onResult: (ExportTransactionsResponse?) -> Unit) =
    onResult(exportTransactionsAsync(request).getOrNull())

  @Deprecated(
    message = "Use fetchPaginatedAsync",
    replaceWith = ReplaceWith("fetchPaginatedAsync(request)"),
  )
  /**
   * Forwards to fetchPaginatedAsync, which posts to the same "/retrieve" route as retrieve.
   */
  override suspend fun fetchPaginated(request: RetrieveTransactionRequest, onResult: (RetrieveTransactionResponse?) -> Unit) =
    onResult(fetchPaginatedAsync(request).getOrNull())
}
