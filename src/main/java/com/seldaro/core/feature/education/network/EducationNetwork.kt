/*
 * Sends POST requests for school, class, exam and grade operations to REST endpoints resolved
 * through SeldaroConfig and returns each outcome as a Kotlin Result. The hand-written async
 * methods share one path: make a fresh idempotency key, post the request as JSON, read the body
 * through readCappedResponseBody, turn a non-2xx status, blank body or undecodable body into an
 * ApiError, map thrown exceptions to ApiError kinds, then pass the Result through
 * failOnErrorEnvelope. Deprecated callback methods await those async methods and pass the value or
 * null. Remaining calls use two inline helpers built on safeApiCall.
 */
package com.seldaro.core.feature.education.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.request
import com.seldaro.core.network.rest.safeApiCall
import kotlinx.serialization.encodeToString
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Implements IEducationNetwork on top of BaseNetwork, which supplies decoder; every request here,
 * including those sent by the private helpers, goes through the constructor's client, which
 * defaults to seldaroClient.
 */
class EducationNetwork(
    private val client: HttpClient = seldaroClient
) : BaseNetwork(), IEducationNetwork {

    companion object {
        /**
         * Log tag used by the two private helpers; the hand-written methods use local tag strings
         * or LOGTAG, all with this same text.
         */
        private const val TAG = "EducationNetwork"

        /**
         * Shared singleton instance (Koin root scope).
         */
        fun shared(): EducationNetwork {
            // Resolves EducationNetwork from the global Koin container, so a definition must be
            // registered before the first call or Koin throws; whether repeated calls return one
            // instance depends on how that definition was declared.
            return KoinPlatform.getKoin().get()
        }

        /**
         * Same text as TAG; only getClassStudentsAsync logs and runs its envelope check under this
         * name.
         */
        private const val LOGTAG = "EducationNetwork"
        /**
         * Joined with CLASS_STUDENTS_SUB_ENDPOINT only in getClassStudentsAsync; the other class
         * methods pass this base path as a literal, so changing it here reaches only the students
         * call.
         */
        private const val CLASS_ENDPOINT = "/api/class/"
        private const val CLASS_STUDENTS_SUB_ENDPOINT = "students"
    }

    // Re-encodes responses for the string callbacks, including default values.
    private val envelopeEcho: Json = Json(decoder) {
        // Built from decoder's settings so the written JSON follows the same configuration; with
        // encodeDefaults on, a property left at its default value is still written, so the
        // callback string carries every field.
        encodeDefaults = true
    }

    // MARK: - School endpoints

    @Deprecated(
        "Use getSchoolInfoAsync",
        replaceWith = ReplaceWith("getSchoolInfoAsync(request)")
    )
    /**
     * Suspends until getSchoolInfoAsync finishes, then calls onResult once: with the decoded
     * response on success, or null on any failure. The ApiError inside the failure is dropped, so
     * this form cannot tell a timeout from an HTTP error or an error envelope.
     */
    override suspend fun getSchoolInfo(request: SchoolRequest, onResult: (SchoolInfoResponse?) -> Unit) {
        val result = getSchoolInfoAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getSchoolClassesAsync",
        replaceWith = ReplaceWith("getSchoolClassesAsync(request)")
    )
    /**
     * Bridges getSchoolClassesAsync the same way; onResult runs on the calling coroutine only
     * after the request has completed.
     */
    override suspend fun getSchoolClasses(request: SchoolRequest, onResult: (SchoolClassesResponse?) -> Unit) {
        val result = getSchoolClassesAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getSchoolStudentsAsync",
        replaceWith = ReplaceWith("getSchoolStudentsAsync(request)")
    )
    /**
     * Bridges getSchoolStudentsAsync; a null argument stands for a failure of any kind.
     */
    override suspend fun getSchoolStudents(request: SchoolRequest, onResult: (SchoolStudentsResponse?) -> Unit) {
        val result = getSchoolStudentsAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    // MARK: - Class endpoints

    @Deprecated(
        "Use getClassInfoAsync",
        replaceWith = ReplaceWith("getClassInfoAsync(request)")
    )
    /**
     * Bridges getClassInfoAsync; the response object is passed straight through, not re-encoded as
     * in createExam.
     */
    override suspend fun getClassInfo(request: ClassRequest, onResult: (ClassInfoResponse?) -> Unit) {
        val result = getClassInfoAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getClassStudentsAsync",
        replaceWith = ReplaceWith("getClassStudentsAsync(request)")
    )
    /**
     * Bridges getClassStudentsAsync, whose failures, including one raised by failOnErrorEnvelope,
     * all arrive as null.
     */
    override suspend fun getClassStudents(request: ClassRequest, onResult: (ClassStudentsResponse?) -> Unit) {
        val result = getClassStudentsAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use getClassScheduleAsync",
        replaceWith = ReplaceWith("getClassScheduleAsync(request)")
    )
    /**
     * Bridges getClassScheduleAsync in the same nullable-callback form.
     */
    override suspend fun getClassSchedule(request: ClassRequest, onResult: (ClassScheduleResponse?) -> Unit) {
        val result = getClassScheduleAsync(request)
        result
            .onSuccess { onResult(it) }
            .onFailure { onResult(null) }
    }

    // MARK: - Exam/Grade endpoints

    @Deprecated(
        "Use createExamAsync",
        replaceWith = ReplaceWith("createExamAsync(request)")
    )
    /**
     * Unlike the typed wrappers above, this form hands the callback the ExamResponse serialized
     * back to a JSON string, or null when the Result is a failure.
     */
    override suspend fun createExam(request: CreateExamRequest, onResult: (String?) -> Unit) {
        val result = createExamAsync(request)
        result
            .onSuccess {
                // Encoding goes through envelopeEcho, not decoder, so default-valued fields are
                // included; an exception thrown by this encoding leaves the method, because only
                // the async call's failures are turned into null.
                val json = envelopeEcho.encodeToString(
                    ExamResponse.serializer(),
                    it
                )
                onResult(json)
            }
            .onFailure { onResult(null) }
    }

    @Deprecated(
        "Use createGradeAsync",
        replaceWith = ReplaceWith("createGradeAsync(request)")
    )
    /**
     * Callback form of createGradeAsync that returns the GradeResponse as a JSON string, or null
     * on failure.
     */
    override suspend fun createGrade(request: GradeRequest, onResult: (String?) -> Unit) {
        val result = createGradeAsync(request)
        result
            .onSuccess {
                // Uses GradeResponse.serializer() explicitly with envelopeEcho, so default values
                // appear in the string.
                val json = envelopeEcho.encodeToString(
                    GradeResponse.serializer(),
                    it
                )
                onResult(json)
            }
            .onFailure { onResult(null) }
    }


    // Posts the request to the school-info endpoint and maps the response or failure to a Result.
    override suspend fun getSchoolInfoAsync(request: SchoolRequest): Result<SchoolInfoResponse> {
        // A new key is made on every call, so two calls with equal requests still send different
        // Idempotency-Key headers; it is created before the try and sent once with the single
        // POST.
        val idempotencyKey = IdempotencyKey.fresh()
        // decoder comes from BaseNetwork; the same instance reads every 2xx body in this class.
        val json = decoder
        val networkName = "EducationNetwork"
        val parentName = "getSchoolInfo"
        // Every branch of the if and every catch except cancellation yields a Result value, which
        // is then handed to failOnErrorEnvelope at the end.
        val result: Result<SchoolInfoResponse> = try {
            // Resolves the URL from the '/api/school/' base and 'info' sub-path; because this runs
            // inside the try, an exception from SeldaroConfig is caught by the Throwable branch
            // and reported as ApiError.Network.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/school/", "info")
            // Builds the request as a separate HttpRequestBuilder with method, URL, JSON content
            // type, the idempotency header and the request object as body, then hands it to
            // client.post; the object is left to the client to serialise.
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response: HttpResponse = client.post(builder)
            val status = response.status.value
            // readCappedResponseBody yields a Result; its failure is returned unchanged below, not
            // remapped to an ApiError here.
            val body = readCappedResponseBody(response, networkName, parentName)
            val bodyFailure = body.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val text = body.getOrThrow()
                // Here the 2xx test is outermost with the blank and decode checks inside it; the
                // other methods test non-2xx first, with the same outcome for every status and
                // body.
                if (response.status.isSuccess()) {
                    // Example: a 204 with an empty body, or a 200 whose body is only whitespace,
                    // becomes ApiError.Server empty_response with status 204 or 200 and is never
                    // handed to the decoder.
                    if (text.isBlank()) {
                        SeldaroLogger.e(networkName, "$parentName: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(SchoolInfoResponse.serializer(), text)
                            SeldaroLogger.d(networkName, "$parentName: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Listed before Exception so a cancelled coroutine is rethrown instead
                            // of being reported as a decode error.
                            throw e
                        } catch (e: Exception) {
                            // Other decode exceptions, such as malformed JSON or a missing
                            // required field, become ApiError.Server decode_error carrying the
                            // HTTP status and the exception message.
                            SeldaroLogger.e(networkName, "$parentName: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                } else {
                    SeldaroLogger.e(networkName, "$parentName: HTTP error ($status)")
                    // For a non-2xx status the raw text and status go to apiErrorForErrorBody
                    // instead of the response decoder; example: a 500 with any body, even a blank
                    // one, yields apiErrorForErrorBody(500, text).
                    Result.failure(apiErrorForErrorBody(status, text))
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; without this branch the Throwable
            // branch below would turn a cancellation into ApiError.Network.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException for a non-2xx status when the client validates
            // responses; apiErrorForResponseException converts it, receiving the log names too.
            Result.failure(apiErrorForResponseException(e, networkName, parentName))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before IOException so a request timeout is reported as ApiError.Timeout, even
            // where the timeout exception type is itself an I/O exception.
            SeldaroLogger.e(networkName, "$parentName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become ApiError.Network
            // network_error; a null exception message falls back to fixed text.
            SeldaroLogger.e(networkName, "$parentName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Last resort for anything else thrown in the try, such as request serialisation or
            // config failures, also mapped to ApiError.Network.
            SeldaroLogger.e(networkName, "$parentName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The Result, success or failure, goes through failOnErrorEnvelope with readers for the
        // response's status and message fields; the literal names equal networkName and
        // parentName.
        return result.failOnErrorEnvelope("EducationNetwork", "getSchoolInfo", { it.status }, { it.message })
    }


    // Posts the request and maps every failure to an ApiError result; cancellation is rethrown.
    override suspend fun getSchoolClassesAsync(request: SchoolRequest): Result<SchoolClassesResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "EducationNetwork"
        val operation = "getSchoolClasses"
        val result: Result<SchoolClassesResponse> = try {
            // Resolves and posts in one call with a configuration block rather than a separate
            // builder; the POST method comes from client.post itself.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/school/", "classes")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                // Non-2xx is tested before blankness, so an error status with an empty body still
                // goes to apiErrorForErrorBody rather than producing empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(SchoolClassesResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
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
        // The literal names equal tag and operation, so envelope-check logs line up with the ones
        // above.
        return result.failOnErrorEnvelope("EducationNetwork",
            "getSchoolClasses",
            { it.status },
            { it.message },
        )
    }

    /**
     * Concrete Education domain network wrapper.
     */

    suspend fun frrReportAsync(request: FrrRequest): Result<BasicBaseResponse> =
        restCallPlainByteBody(
            inputBody = request,
            urlPath = Constants.EndPoints.FRR_ENDPOINT,
            method = HttpMethod.Post,
            client = client,
            decoder = decoder,
        )

    /**
     * Posts the school request to the '/api/school/' 'students' endpoint; the checks are written
     * as a when but keep the same order: status, then blank body, then decode.
     */
    override suspend fun getSchoolStudentsAsync(request: SchoolRequest): Result<SchoolStudentsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "EducationNetwork"
        val opName = "getSchoolStudents"
        val result: Result<SchoolStudentsResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/school/", "students")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, opName)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$opName: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$opName: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    }
                    else -> try {
                        // The reified decodeFromString overload finds the SchoolStudentsResponse
                        // serializer from the type argument instead of taking it as a parameter.
                        val decoded = json.decodeFromString<SchoolStudentsResponse>(body)
                        SeldaroLogger.d(tag, "$opName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$opName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$opName timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$opName I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$opName failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Unlike getSchoolInfoAsync, the envelope check reuses the local tag and opName variables.
        return result.failOnErrorEnvelope(tag, opName, { it.status }, { it.message })
    }

    /**
     * Delegates to postCheckedWithIdempotency with no extra headers; IdempotencyKey.fresh() is
     * evaluated on each call, so every call gets its own key, and the reply's status and message
     * fields feed the envelope check.
     */
    suspend fun schoolWeeklyAlertsAsync(
        request: SchoolAlertsRequest,
    ): Result<WeeklyAlertsResponse> =
        postCheckedWithIdempotency<SchoolAlertsRequest, WeeklyAlertsResponse>(
            inputBody = request,
            urlPath = Constants.EndPoints.GET_SCHOOL_GET_WEEKLY_ALERTS_ENDPOINT,
            client = client,
            decoder = decoder,
            opName = "schoolWeeklyAlerts",
            extraHeaders = emptyMap(),
            idempotencyKey = IdempotencyKey.fresh(),
            code = { it.status },
            message = { it.message },
        )

    /**
     * Same helper path as schoolWeeklyAlertsAsync, posting a SchoolRequest to the app-version path
     * from Constants.EndPoints and decoding AppVersionResponse.
     */
    suspend fun getAppVersionAsync(request: SchoolRequest): Result<AppVersionResponse> =
        postCheckedWithIdempotency<SchoolRequest, AppVersionResponse>(
            inputBody = request,
            urlPath = Constants.EndPoints.GET_APP_VERSION,
            client = client,
            decoder = decoder,
            opName = "getAppVersion",
            extraHeaders = emptyMap(),
            idempotencyKey = IdempotencyKey.fresh(),
            code = { it.status },
            message = { it.message },
        )


    /**
     * Posts the class request to the '/api/class/' 'info' endpoint, reading the body with the
     * extension form of readCappedResponseBody and detecting a read failure through getOrNull.
     */
    override suspend fun getClassInfoAsync(request: ClassRequest): Result<ClassInfoResponse> {
        val idem = IdempotencyKey.fresh()
        val json = decoder
        val op = "getClassInfo"
        val tag = "EducationNetwork"
        val apiResult: Result<ClassInfoResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/class/", "info")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val code = response.status.value
            // The returned Result is split below by getOrNull rather than exceptionOrNull; status,
            // blank and decode checks then run in the usual order.
            val body = response.readCappedResponseBody(tag, op)
            val raw = body.getOrNull()
            if (raw == null) {
                // Reading the body failed; pass its error through unchanged
                Result.failure(body.exceptionOrNull()!!)
            } else if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, raw))
            } else if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        code,
                    )
                )
            } else {
                try {
                    // The success log sits inside also, so it is written only after
                    // decodeFromString has returned without throwing.
                    Result.success(json.decodeFromString(ClassInfoResponse.serializer(), raw).also {
                        SeldaroLogger.d(tag, "$op: success")
                    })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            code,
                        )
                    )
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
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e,
                )
            )
        }
        return apiResult.failOnErrorEnvelope(tag, op, { it.status }, { it.message })
    }


    /**
     * Posts the class request to the students endpoint built from the companion constants and logs
     * under LOGTAG; status, blank and decode handling follow the same order as
     * getSchoolClassesAsync.
     */
    override suspend fun getClassStudentsAsync(request: ClassRequest): Result<ClassStudentsResponse> {
        // Fresh key per call, so the server can recognise a retried request
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "getClassStudents"
        val result: Result<ClassStudentsResponse> = try {
            // CLASS_ENDPOINT plus CLASS_STUDENTS_SUB_ENDPOINT gives the base and sub-path pair
            // '/api/class/' and 'students'.
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor(CLASS_ENDPOINT, CLASS_STUDENTS_SUB_ENDPOINT)
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, LOGTAG, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(LOGTAG, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(LOGTAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<ClassStudentsResponse>(body)
                        SeldaroLogger.d(LOGTAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOGTAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOGTAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOGTAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOGTAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOGTAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(LOGTAG,
            operation,
            { it.status },
            { it.message },
        )
    }


    /**
     * Posts the class request to the '/api/class/' 'schedule' endpoint and folds the body-read
     * Result straight into the final Result.
     */
    override suspend fun getClassScheduleAsync(
        request: ClassRequest
    ): Result<ClassScheduleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "EducationNetwork"
        val operation = "getClassSchedule"
        val result: Result<ClassScheduleResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/class/", "schedule")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // fold sends a successful read through the status, blank and decode checks and passes
            // a read failure through unchanged; since fold is inline, the inner
            // CancellationException rethrow leaves the method, and anything else thrown in
            // onSuccess reaches the outer catches.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<ClassScheduleResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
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
        return result.failOnErrorEnvelope(tag, operation, { it.status }, { it.message })
    }


    /**
     * Posts the exam-creation request to '/api/exam/' 'create' and returns the decoded
     * ExamResponse, which createExam serializes again for its string callback.
     */
    override suspend fun createExamAsync(request: CreateExamRequest): Result<ExamResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "EducationNetwork"
        val call = "createExam"
        val result: Result<ExamResponse> = try {
            val response: HttpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/exam/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The explicit type arguments fix fold's result as Result<ExamResponse> and the read
            // value as String, so both lambdas, listed failure first, produce the same type.
            readCappedResponseBody(response, tag, call).fold<Result<ExamResponse>, String>(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$call: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$call: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<ExamResponse>(body)
                            SeldaroLogger.d(tag, "$call: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$call: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, call))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$call timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$call I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$call failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The literal names equal tag and call.
        return result.failOnErrorEnvelope("EducationNetwork", "createExam", { it.status }, { it.message })
    }


    /**
     * Same flow for the grade-creation endpoint '/api/grade/' 'create'; readCappedResponseBody and
     * apiErrorForResponseException are called in their extension forms.
     */
    override suspend fun createGradeAsync(request: GradeRequest): Result<GradeResponse> {
        // One fresh key per call, sent as the Idempotency-Key header.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "EducationNetwork"
        val endpointKey = "createGrade"
        val result: Result<GradeResponse> = try {
                val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/grade/", "create")
                val response = client.post(endPoint) {
                    contentType(ContentType.Application.Json)
header("Idempotency-Key", key)
setBody(request)
                }
                val status = response.status.value
                val body = response.readCappedResponseBody(logTag, endpointKey)
                val bodyError = body.exceptionOrNull()
                if (bodyError != null) {
                    Result.failure(bodyError)
                } else {
                    val raw = body.getOrThrow()
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "$endpointKey: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    } else if (raw.isBlank()) {
                        // 2xx with no body: there is nothing to decode, so report an
                        // empty response rather than a decode failure. Only reached for
                        // a 2xx; non-2xx bodies are handled by apiErrorForErrorBody above.
                        SeldaroLogger.e(logTag, "$endpointKey: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(GradeResponse.serializer(), raw)
                            SeldaroLogger.d(logTag, "$endpointKey: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(logTag, "$endpointKey: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // Extension-call form of the same ResponseException mapping used by the other
                // methods.
                Result.failure(e.apiErrorForResponseException(logTag, endpointKey))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(logTag, "$endpointKey timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(logTag, "$endpointKey I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(logTag, "$endpointKey failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        // logTag and endpointKey carry this method's names into the envelope check.
        return result.failOnErrorEnvelope(logTag, endpointKey, { it.status }, { it.message })
    }

    /**
     * POSTs [inputBody] as JSON to [urlPath] with [idempotencyKey] and [extraHeaders], decodes the
     * reply as [O] and fails on an error envelope read through [code] and [message].
     */
    private suspend inline fun <reified I, reified O> postCheckedWithIdempotency(
        inputBody: I,
        urlPath: String,
        client: HttpClient,
        decoder: Json,
        opName: String,
        extraHeaders: Map<String, String>,
        idempotencyKey: String,
        noinline code: (O) -> String?,
        noinline message: (O) -> String?,
    ): Result<O> =
        safeApiCall<O>(TAG, opName, decoder) {
            // The endpoint comes from urlPath alone through the one-argument
            // getRestApiEndPointFor; safeApiCall receives this block together with TAG, opName and
            // decoder and returns the Result<O> that failOnErrorEnvelope then checks.
            client.post(SeldaroConfig.shared().getRestApiEndPointFor(urlPath)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // Extra headers are added after Idempotency-Key; Ktor's header appends, so an
                // extra entry with an already-set name is sent alongside the existing value, not
                // in place of it.
                extraHeaders.forEach { (name, value) -> header(name, value) }
                // The body is the request object itself, left to the client to serialise, unlike
                // restCallPlainByteBody, which encodes bytes itself.
                setBody(inputBody)
            }
        }.failOnErrorEnvelope(TAG, opName, code, message)

    /**
     * Sends [inputBody] encoded as JSON bytes to [urlPath] with [method] and no Idempotency-Key,
     * decoding the reply as [O].
     */
    private suspend inline fun <reified I, reified O> restCallPlainByteBody(
        inputBody: I,
        urlPath: String,
        method: HttpMethod,
        client: HttpClient,
        decoder: Json,
    ): Result<O> =
        safeApiCall<O>(TAG, urlPath, decoder) {
            // client.request lets the HTTP method come from the parameter; safeApiCall gets
            // urlPath as its operation name, and this path sends no Idempotency-Key and runs no
            // envelope check.
            client.request(SeldaroConfig.shared().getRestApiEndPointFor(urlPath)) {
                // The this qualifier is needed because the parameter named method shadows the
                // builder's property of the same name.
                this.method = method
                contentType(ContentType.Application.Json)
                // The body is encoded to a JSON string with decoder and then to UTF-8 bytes, so
                // the client sends the byte array unchanged while the content type header still
                // declares JSON.
                setBody(decoder.encodeToString(inputBody).encodeToByteArray())
            }
        }
}
