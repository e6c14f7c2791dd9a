/*
 * Calls WhatsApp config, template and message operations as JSON POSTs, each reached by an
 * operation name that SeldaroConfig resolves under the "/api/whatsapp/" base. The callback-style
 * methods only launch a coroutine on a private supervisor scope and pass the request and callback
 * to a helper, then return at once. Each suspend *Async method does its request itself. It mints
 * an idempotency key, posts the body, reads a capped response body, checks the HTTP status,
 * rejects a blank 2xx body and decodes the rest with the shared AppJson instance. Failures inside
 * the request come back as Result.failure carrying an ApiError or the body-read error, while
 * coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.CreateWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.DeleteWhatsAppTemplateResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesResponse
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendBulkWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppMessageResponse
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageRequest
import com.seldaro.core.feature.whatsapp.network.SendWhatsAppTemplateMessageResponse
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesRequest
import com.seldaro.core.feature.whatsapp.network.SyncWhatsAppTemplatesResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppConfigResponse
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateRequest
import com.seldaro.core.feature.whatsapp.network.UpdateWhatsAppTemplateResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import io.ktor.client.call.body
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.prepareRequest
import kotlinx.serialization.decodeFromString

/*
 * Network client for WhatsApp configs, templates and messages.
 * Each method launches a coroutine on the network scope and hands the response
 * to the caller's callback.
 */
class WhatsBaseNetwork : IWhatsBaseNetwork {
    companion object {
        /**
         * Looks the instance up in the global Koin container rather than building one, so the Koin
         * graph must be started with a WhatsBaseNetwork definition or get throws. Whether every
         * caller gets the same object depends on how that definition is declared.
         */
        fun shared(): WhatsBaseNetwork = KoinPlatform.getKoin().get<WhatsBaseNetwork>()
    }

    /**
     * Every *Async method decodes its 2xx body with this instance, so its settings decide which
     * server payloads decode and which end as decode_error.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob stops one failed launch from cancelling the scope and the other in-flight
     * calls. Dispatchers.Default runs the work off the caller's thread, and the SeldaroScope
     * element is tagged "WhatsAppNetwork". The scope is private and nothing here cancels it, so
     * launched work is not bound to any caller's lifecycle.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("WhatsAppNetwork"))

    /**
     * Launch-and-return: the caller gets no Job back, so it can neither cancel nor await this
     * request. The outcome reaches it only through onResult, whose nullable parameter lets the
     * callback be given no response at all.
     */
    override fun createConfig(request: CreateWhatsAppConfigRequest, onResult: (CreateWhatsAppConfigResponse?) -> Unit) {
        scope.launch { performCreateConfig(request, onResult) }
    }

    /**
     * The arguments are passed callback first, so this resolves to another overload named
     * updateConfig instead of this override, which takes the request first. Putting them in this
     * method's order would make it launch itself again and again.
     */
    override fun updateConfig(request: UpdateWhatsAppConfigRequest, onResult: (UpdateWhatsAppConfigResponse?) -> Unit) {
        scope.launch { updateConfig(onResult, request) }
    }

    /**
     * Same shape as createConfig: the only work on the caller's thread is the launch itself.
     */
    override fun retrieveConfig(request: RetrieveWhatsAppConfigRequest, onResult: (RetrieveWhatsAppConfigResponse?) -> Unit) {
        scope.launch { performRetrieveConfig(request, onResult) }
    }

    /**
     * Only the business id travels on this path. A new DeleteConfigCall is built for each call
     * with the callback and this network instance, and its run is given the id.
     */
    override fun deleteConfig(businessId: String, onResult: (DeleteWhatsAppConfigResponse?) -> Unit) {
        scope.launch { DeleteConfigCall(onResult, this@WhatsBaseNetwork).run(businessId) }
    }

    /**
     * Each call launches its own coroutine, so two createTemplate calls made together may finish
     * in either order.
     */
    override fun createTemplate(request: CreateWhatsAppTemplateRequest, onResult: (CreateWhatsAppTemplateResponse?) -> Unit) {
        scope.launch { performCreateTemplate(request, onResult) }
    }

    /**
     * Launches on the shared scope and hands both arguments to performUpdateTemplate.
     */
    override fun updateTemplate(request: UpdateWhatsAppTemplateRequest, onResult: (UpdateWhatsAppTemplateResponse?) -> Unit) {
        scope.launch { performUpdateTemplate(request, onResult) }
    }

    /**
     * Inside launch, this is the new coroutine's own scope, not the class-level scope field.
     * Anything runImpl starts in it is therefore a child of this request's coroutine and is
     * cancelled with it.
     */
    override fun retrieveTemplates(request: RetrieveWhatsAppTemplatesRequest, onResult: (RetrieveWhatsAppTemplatesResponse?) -> Unit) {
        scope.launch { RetrieveTemplatesBlock(request, onResult, this@WhatsBaseNetwork).runImpl(this) }
    }

    /**
     * Unlike deleteConfig, the whole request object goes to run here rather than a bare id.
     */
    override fun deleteTemplate(request: DeleteWhatsAppTemplateRequest, onResult: (DeleteWhatsAppTemplateResponse?) -> Unit) {
        scope.launch { DeleteTemplateCall(onResult, this@WhatsBaseNetwork).run(request) }
    }

    /**
     * As with updateConfig, the callback comes first, so this reaches a differently ordered
     * overload rather than recursing into this override.
     */
    override fun syncTemplates(request: SyncWhatsAppTemplatesRequest, onResult: (SyncWhatsAppTemplatesResponse?) -> Unit) {
        scope.launch { syncTemplates(onResult, request) }
    }

    /**
     * Launches and returns; sendMessageInternal receives the request and the callback in this
     * method's own order.
     */
    override fun sendMessage(request: SendWhatsAppMessageRequest, onResult: (SendWhatsAppMessageResponse?) -> Unit) {
        scope.launch { sendMessageInternal(request, onResult) }
    }

    /**
     * Same launch-and-return pattern, delegating to sendTemplateMessageInternal.
     */
    override fun sendTemplateMessage(request: SendWhatsAppTemplateMessageRequest, onResult: (SendWhatsAppTemplateMessageResponse?) -> Unit) {
        scope.launch { sendTemplateMessageInternal(request, onResult) }
    }

    /**
     * runImpl is again given the launched coroutine's scope, so work it starts is scoped to this
     * single bulk send.
     */
    override fun sendBulkTemplateMessage(request: SendBulkWhatsAppTemplateMessageRequest, onResult: (SendBulkWhatsAppTemplateMessageResponse?) -> Unit) {
        scope.launch { SendBulkTemplateMessageBlock(request, onResult, this@WhatsBaseNetwork).runImpl(this) }
    }

    /**
     * Delegates to performRetrieveMessages inside a fresh coroutine on the class scope.
     */
    override fun retrieveMessages(request: RetrieveWhatsAppMessagesRequest, onResult: (RetrieveWhatsAppMessagesResponse?) -> Unit) {
        scope.launch { performRetrieveMessages(request, onResult) }
    }

    override suspend fun createConfigAsync(
        request: CreateWhatsAppConfigRequest,
    ): Result<CreateWhatsAppConfigResponse> {
        // The key is created before the try, so it is fixed for this one POST, and each call to
        // this method mints a different one. Because the call sits outside the try, an exception
        // from fresh() escapes instead of becoming a failure Result.
        val idempotencyKey: String = IdempotencyKey.fresh()
        // The tag and operation label every log line and are handed to the body-read and
        // error-mapping helpers, so log output and errors name the same operation.
        val tag = "WhatsBaseNetwork"
        val operation = "createConfig"
        return try {
            val client = seldaroClient
            // The operation name is resolved against the "/api/whatsapp/" base by SeldaroConfig,
            // and the resulting string is what url() receives below.
            val path = "CREATE_CONFIG"
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", path)

            // Setting method to Post restates what post already does. The Idempotency-Key header
            // carries the key minted above, and the request object becomes the JSON body.
            val resp = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status is read before the body so that every branch below has it, including the
            // blank and decode failures that report it as httpCode.
            val code = resp.status.value
            // A failed body read is passed through unchanged.
            val bodyText = resp.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }

            // The body is read even for non-2xx statuses because apiErrorForErrorBody takes both
            // values. For example, a 409 with an error payload becomes whatever ApiError that
            // helper builds from 409 and that text.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, bodyText))
            }
            // isBlank also matches whitespace-only bodies. A 204 with no content, or a 200 whose
            // body is "  ", ends here as empty_response with httpCode 204 or 200, never as a
            // decode error.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    )
                )
            }

            // This inner try is the last expression of the outer one, so its value, either the
            // decoded success or decode_error, is what the function returns.
            try {
                // kotlinx.serialization throws SerializationException, an IllegalArgumentException
                // subtype, for malformed JSON or missing required fields, and the Exception catch
                // below turns that into decode_error.
                val parsed = json.decodeFromString(CreateWhatsAppConfigResponse.serializer(), bodyText)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                // On the JVM, kotlinx.coroutines' CancellationException is this
                // java.util.concurrent type. Rethrowing it first keeps the generic Exception catch
                // from turning a cancelled coroutine into a failure Result.
                throw e
            } catch (e: Exception) {
                // The message is interpolated directly, so an exception without one shows as the
                // text "null" in both the log line and the ApiError message.
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = code,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is listed first among the outer catches for the same reason; below it,
            // the final Throwable catch would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            // A thrown ResponseException carries its own response, and mapping is left to
            // apiErrorForResponseException with the tag and operation. Unlike the branches below,
            // this one logs nothing itself.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is a subclass of IOException, so this catch must
            // stay above the IOException one, or timeouts would be reported as network_error
            // instead of Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            // This covers connection and socket failures not already matched as timeouts. When the
            // exception has no message, the fixed fallback text is used.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Anything else lands here with the same network_error code, whether it came from
            // transport, request setup or SeldaroConfig.shared(), and Errors are included since
            // this catches Throwable.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow as createConfigAsync, but the URL goes to the post(urlString) overload, so the
     * block needs no method or url lines.
     */
    override suspend fun updateConfigAsync(request: UpdateWhatsAppConfigRequest): Result<UpdateWhatsAppConfigResponse> {
        // One idempotency key for the attempt.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val operation = "updateConfig"
        // Here the try is a statement rather than an expression, so every branch below has to
        // return its Result explicitly for the function to compile.
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "UPDATE_CONFIG"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body read so that the HTTP-error, blank and decode-error results
            // all carry the real status code.
            val status = response.status.value
            // A failed capped read returns that failure unchanged before any status check, so an
            // oversized or unreadable body never reaches apiErrorForErrorBody.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // Positional arguments here are code, message and httpCode in that order, matching
                // the named form used in createConfigAsync.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The reified decodeFromString<T> finds the same serializer that the other methods
                // pass explicitly through serializer().
                val res = json.decodeFromString<UpdateWhatsAppConfigResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(res)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Because this try is a statement, each catch returns its Result directly rather than
            // yielding it as a value.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    override suspend fun retrieveConfigAsync(
        request: RetrieveWhatsAppConfigRequest,
    ): Result<RetrieveWhatsAppConfigResponse> {
        val tag = "WhatsBaseNetwork"
        // op is the log and helper label, while operation below holds the endpoint name. That is
        // the reverse of how the other methods use operation, so the two must not be swapped when
        // editing.
        val op = "retrieveConfig"
        val endpoint = "/api/whatsapp/"
        // This is the name SeldaroConfig resolves into the URL; "retrieveConfig" in op only labels
        // logs and errors.
        val operation = "RETRIEVE_CONFIG"
        // A read-only retrieve still gets a fresh Idempotency-Key, generated the same way as for
        // the writes.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor(endpoint, operation))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Read first so that every later failure can report the server's own status.
            val status = response.status.value
            val body = response.readCappedResponseBody(tag, op)
                .getOrElse { return Result.failure(it) }

            // A non-2xx status goes to apiErrorForErrorBody together with the already-read body
            // text, before any blank check, so a 500 with an empty body is still reported through
            // that helper, not as empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            // The inner try's value becomes the function's result through this return, which exits
            // directly and bypasses the outer try's value.
            return try {
                val decoded = json.decodeFromString(RetrieveWhatsAppConfigResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Without this rethrow, cancellation thrown during decoding would match the
                // Exception catch and be reported as decode_error.
                throw ce
            } catch (t: Exception) {
                // Transport succeeded, but the server's 2xx body didn't match
                // the SDK model. This is a protocol/decode failure with the
                // server's own status code, not a transport failure.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown before the ResponseException and Throwable catches so that cancelling the
            // caller's coroutine stops this call instead of producing a failure Result.
            throw ce
        } catch (e: ResponseException) {
            // Map a thrown response exception to the matching API error.
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (te: HttpRequestTimeoutException) {
            // Kept above the IOException catch because timeouts are a subtype of it.
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(
                ApiError.Timeout(
                    message = te.message ?: "Request timed out",
                    cause = te,
                ),
            )
        } catch (ioe: IOException) {
            // Named arguments make the order irrelevant here; the same code, message and cause
            // appear positionally in other methods.
            SeldaroLogger.e(tag, "$op I/O error: ${ioe.message}", ioe)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ioe.message ?: "Network I/O error",
                    cause = ioe,
                ),
            )
        } catch (t: Throwable) {
            // This is the last resort: whatever is not cancellation, a response exception, a
            // timeout or I/O ends as network_error with the throwable as cause.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                ),
            )
        }
    }

    /**
     * Posts a template creation request and maps the response, or any
     * failure, to a [Result].
     */
    override suspend fun createTemplateAsync(
        request: CreateWhatsAppTemplateRequest
    ): Result<CreateWhatsAppTemplateResponse> {
        // Sent as the Idempotency-Key header of this request.
        val idemKey = IdempotencyKey.fresh()
        // The tag is shared by every method in the class, so only the operation label tells these
        // log lines apart.
        val tag = "WhatsBaseNetwork"
        val operation = "createTemplate"
        // Statement-form try, so each path below returns explicitly, as in updateConfigAsync.
        try {
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/whatsapp/",
                        "CREATE_TEMPLATE"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }
            // Kept for the error results below; the success path does not use it.
            val statusCode = response.status.value
            // The same capped read as elsewhere. The non-local return in getOrElse leaves the
            // whole function, not just the lambda.
            val raw = response.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            // Non-2xx statuses are mapped from the raw text before the blank check. A 401 with an
            // empty body therefore goes to apiErrorForErrorBody with 401 and "", not to
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag,
                    "$operation: HTTP error ($statusCode)"
                )
                return Result.failure(
                    apiErrorForErrorBody(statusCode, raw)
                )
            }
            // Only reached for 2xx statuses, so empty_response here always carries a success code.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response", "Server returned empty response",
                        statusCode
                    )
                )
            }
            // Decoding happens only after the status and blank checks, so a SerializationException
            // here always means a 2xx body that did not match CreateWhatsAppTemplateResponse.
            return try {
                val templateResponse =
                    json.decodeFromString<CreateWhatsAppTemplateResponse>(
                        raw
                    )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(templateResponse)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(
                    tag, "$operation: 2xx body failed to decode: ${error.message}",
                    error
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error", "Response could not be decoded: ${error.message}",
                        statusCode
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            // Explicit returns are used because the outer try is a statement in this method.
            return Result.failure(
                apiErrorForResponseException(error, tag, operation)
            )
        } catch (error: HttpRequestTimeoutException) {
            // The Timeout error keeps the exception as cause, so callers can still inspect Ktor's
            // own timeout details.
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            return Result.failure(
                ApiError.Timeout(
                    message = error.message ?: "Request timed out",
                    cause = error
                )
            )
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            return Result.failure(
                ApiError.Network(
                    "network_error", error.message ?: "Network I/O error",
                    error
                )
            )
        } catch (error: Throwable) {
            // Any leftover throwable, including an Error, becomes a network_error failure here
            // instead of propagating to the caller.
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            return Result.failure(
                ApiError.Network(
                    "network_error", error.message ?: "Network request failed",
                    error
                )
            )
        }
    }

    /**
     * Retrieve WhatsApp templates.
     */
    override suspend fun retrieveTemplatesAsync(
        request: RetrieveWhatsAppTemplatesRequest
    ): Result<RetrieveWhatsAppTemplatesResponse> {

        // The key is generated once and reused if the statement below were executed again; here it
        // is executed exactly once.
        val idempotencyKey = IdempotencyKey.fresh()

        val tag = "WhatsBaseNetwork"
        val op = "retrieveTemplates"

        return try {
            // seldaroClient is read once into a local, so the statement below is bound to this
            // client instance.
            val client = seldaroClient

            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "RETRIEVE_TEMPLATES")

            // prepareRequest only builds an HttpStatement; nothing is sent until execute() below.
            val statement = client.prepareRequest(endpoint) {
                // This line is required: unlike post, prepareRequest leaves the builder's default
                // GET method in place.
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)

                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            // This is the point where the request is actually sent, and network exceptions from
            // here on are caught by the outer catches.
            val response = statement.execute()
            val status = response.status.value
            // The status is captured before the capped body read, as in the other methods.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // The if/else makes the success branch explicit, but both branches return, so the
            // control flow matches the early-return methods.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            } else {

                // Defensive: blank 2xx body is not a valid success payload.
                if (body.isBlank()) {
                    // The message is held in a local only so that the named ApiError arguments
                    // stay short.
                    val reason = "Server returned empty response"
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = reason,
                            httpCode = status
                        )
                    )
                }

                // return try inside return try: the inner result exits the function directly.
                return try {
                    val parsed = json.decodeFromString(
                        RetrieveWhatsAppTemplatesResponse.serializer(),
                        body
                    )

                    SeldaroLogger.d(tag, "$op: success")

                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(
                        tag,
                        "$op: 2xx body failed to decode: ${e.message}",
                        e
                    )
                    // The decode message embeds e.message. A missing-field failure, for example,
                    // carries the serializer's text naming the field.
                    val reason = "Response could not be decoded: ${e.message}"
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = reason,
                            httpCode = status
                        )
                    )
                }
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The outer try is an expression here, so each catch yields its Result as a value
            // rather than returning.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Listed above the IOException catch so that a timeout keeps its own error type.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // Named arguments let cause come before message without changing meaning.
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network I/O error"
                )
            )
        } catch (e: Throwable) {
            // Catching Throwable means even an Error from building or sending the statement comes
            // back as a failure Result.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network request failed"
                )
            )
        }
    }

    /**
     * WhatsApp feature network calls.
     */

    /**
     * Posts a template sync request and maps every failure to an [ApiError].
     */
    override suspend fun syncTemplatesAsync(
        request: SyncWhatsAppTemplatesRequest,
    ): Result<SyncWhatsAppTemplatesResponse> {
        // A new key for every sync call, created outside the try like in the other methods.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val operation = "syncTemplates"
        return try {
            val client = seldaroClient
            // "SYNC_TEMPLATES" is the only part of the URL input that differs from the other
            // methods; the base path is shared.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SYNC_TEMPLATES")
            // method = Post restates what post already sets, and url() receives the resolved
            // endpoint.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The call-form read behaves like the extension form used elsewhere: on failure it
            // returns that failure straight out of the function.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // Non-2xx results come only from apiErrorForErrorBody, which gets the code and the
                // already-read body text.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // A 2xx with nothing but whitespace is rejected before decoding, so it never
                // reaches the serializer.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try is the outer try's last expression, so its Result is the function's
            // return value without an explicit return.
            try {
                val decoded = json.decodeFromString<SyncWhatsAppTemplatesResponse>(body)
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
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // No log line here, unlike the timeout, I/O and generic branches below.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Timeouts keep their own ApiError.Timeout type, separate from network_error.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** POSTs the message to the WhatsApp SEND_MESSAGE endpoint, tagged with an idempotency key. */
    override suspend fun sendMessageAsync(
        request: SendWhatsAppMessageRequest,
    ): Result<SendWhatsAppMessageResponse> {
        // Header-based idempotency: generated once per call, sent as
        // `Idempotency-Key` on the outbound request.
        val idempotencyKey = IdempotencyKey.fresh()
        // Unlike the other methods, the tag and operation are written out as literals in each log
        // and helper call, so renaming the operation means editing each string.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_MESSAGE")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is read once and reused by all three result branches below.
            val status = response.status.value
            // A failed capped read returns immediately through the non-local return, skipping the
            // status and blank checks.
            val body = response.readCappedResponseBody(
                "WhatsBaseNetwork", "sendMessage"
            ).getOrElse { return Result.failure(it) }
            // An if/else-if chain whose branches are values rather than early returns; the chosen
            // Result becomes the try's value.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            } else {
                // Decoding is attempted only for a non-blank 2xx body, so this catch sees nothing
                // but contract mismatches.
                try {
                    val decoded = json.decodeFromString(SendWhatsAppMessageResponse.serializer(), body)
                    SeldaroLogger.d("WhatsBaseNetwork", "sendMessage: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so that a cancelled send is not reported as a decode failure.
                    throw e
                } catch (e: Exception) {
                    // 2xx body we could not parse: surface the decode failure.
                    SeldaroLogger.e("WhatsBaseNetwork", "sendMessage: 2xx body failed to decode: ${e.message}", e)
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
            throw e
        } catch (e: ResponseException) {
            // Uses the extension form of the mapper with the same literal tag and operation as the
            // log lines.
            Result.failure(e.apiErrorForResponseException("WhatsBaseNetwork", "sendMessage"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage timed out: ${e.message}", e)
            // The fallback message is used only when the timeout exception carries none.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("WhatsBaseNetwork", "sendMessage failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Sends a WhatsApp template message and turns the outcome into a Result.
    //
    // A fresh `Idempotency-Key` header is minted on every call.
    override suspend fun sendTemplateMessageAsync(
        request: SendWhatsAppTemplateMessageRequest,
    ): Result<SendWhatsAppTemplateMessageResponse> {
        // Upper-case locals, but they are ordinary per-call values, not constants.
        val TAG = "WhatsBaseNetwork"
        val OP = "sendTemplateMessage"
        // One key per call, generated before the try, so a throw from fresh() is not turned into a
        // Result.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_TEMPLATE_MESSAGE")

            // post(endpoint) sets both the method and the URL, so the block only adds the content
            // type, the key header and the body.
            val raw = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = raw.status.value
            // responseText holds the capped body; a read failure returns its own failure before
            // anything below.
            val responseText = raw.readCappedResponseBody(TAG, OP).getOrElse { return Result.failure(it) }

            // Any non-2xx code, for example 400, is mapped from its body text by
            // apiErrorForErrorBody before the blank check runs.
            if (!raw.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$OP: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }

            // A 2xx with an empty or whitespace-only body becomes empty_response instead of an
            // attempt to decode "".
            if (responseText.isBlank()) {
                SeldaroLogger.e(TAG, "$OP: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status
                    )
                )
            }

            // Genuine 2xx whose body cannot be decoded is a contract mismatch — NOT success.
            return try {
                val response = json.decodeFromString(
                    SendWhatsAppTemplateMessageResponse.serializer(),
                    responseText
                )
                // Success is logged only after decoding succeeds, so a logged success always means
                // a decoded response was returned.
                SeldaroLogger.d(TAG, "$OP: success")
                Result.success(response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The decode failure keeps the real 2xx status as httpCode, so callers can tell it
                // apart from HTTP errors by code, not by status.
                SeldaroLogger.e(TAG, "$OP: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Maps through apiErrorForResponseException with the upper-case tag and operation.
            Result.failure(apiErrorForResponseException(e, TAG, OP))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are matched before I/O errors, which they subclass.
            SeldaroLogger.e(TAG, "$OP timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(cause = e, message = e.message ?: "Request timed out")
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$OP I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (throwable: Throwable) {
            // The broadest catch, covering anything that reached neither the specific catches nor
            // cancellation.
            SeldaroLogger.e(TAG, "$OP failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable
                )
            )
        }
    }

    /**
     * Sends a bulk WhatsApp template message.
     *
     * @param request The bulk message request
     * @return The decoded response, or a failure carrying an [ApiError]
     */
    override suspend fun sendBulkTemplateMessageAsync(
        request: SendBulkWhatsAppTemplateMessageRequest
    ): Result<SendBulkWhatsAppTemplateMessageResponse> {
        // Sent as the Idempotency-Key header on this bulk POST only; each call mints another.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val operation = "sendBulkTemplateMessage"
        // Statement-form try, so the branches below return explicitly.
        try {
            val client = seldaroClient
            // Named url, and inside the block below url(url) calls the request builder's url
            // function with this string.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/whatsapp/", "SEND_BULK_TEMPLATE_MESSAGE")
            val response = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The same call-form capped read as in updateConfigAsync, with a non-local return on
            // failure.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // The error mapping receives the status and the already-read body text.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // For example, a 200 with an empty body returns empty_response with httpCode 200.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that cannot be decoded is reported as a server error.
            return try {
                // Decoding uses the explicit serializer and the shared json configuration.
                val decoded = json.decodeFromString(SendBulkWhatsAppTemplateMessageResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Explicit return, matching the statement-form try of this method.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Timeout failures carry the exception as cause and its message when present.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Everything else becomes network_error with the throwable kept as cause.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    override suspend fun retrieveMessagesAsync(
        request: RetrieveWhatsAppMessagesRequest,
    ): Result<RetrieveWhatsAppMessagesResponse> {
        // Even this read operation sends a fresh Idempotency-Key, created once per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val op = "retrieveMessages"
        // Expression-form try: the nested try below is its last expression and supplies the
        // success or decode result.
        return try {
            val client = seldaroClient
            // The operation name is passed on its own argument line, but the resolution is the
            // same as in the other methods.
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/whatsapp/",
                "RETRIEVE_MESSAGES",
            )
            val response = client.post {
                method = HttpMethod.Post
                url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Kept for the HTTP-error, empty and decode-error results below.
            val statusCode = response.status.value
            // On a failed read, the lambda's return leaves retrieveMessagesAsync itself with that
            // failure.
            val responseBody = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                // For example, a 403 with error text goes to apiErrorForErrorBody(403, text), and
                // the blank and decode checks are skipped.
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            // Reached only for a non-blank 2xx body; its value is the outer try's value.
            try {
                val decoded = json.decodeFromString<RetrieveWhatsAppMessagesResponse>(responseBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                // Rethrown so that cancellation is not reported as a decode_error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            // A thrown ResponseException is mapped with the tag and op, with no extra logging
            // here.
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (hre: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${hre.message}", hre)
            // Kept above the IOException catch because HttpRequestTimeoutException extends it.
            Result.failure(ApiError.Timeout(message = hre.message ?: "Request timed out", cause = hre))
        } catch (ioe: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioe.message}", ioe)
            Result.failure(ApiError.Network("network_error", ioe.message ?: "Network I/O error", ioe))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            // The last resort: the throwable becomes the cause of a network_error failure.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
