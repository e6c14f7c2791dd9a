/*
 * Talks to the commerce agent gateway over Ktor and keeps all loaded data in one StateFlow of
 * CommerceAgentState that the refresh methods, summary and the mutations all update by copying the
 * current value. Each read runs one request under a 12 s timeout and then writes either fresh data
 * or an error/access change into that state. Each mutation goes through mutate, which maps the
 * status onto a typed CommerceAgentException Result; on success it re-runs the reads whose data
 * the change touches. refreshAll checks the session first and must run refreshPolicy before the
 * other reads, because only that read clears the error. The two what-if previews work on policy
 * and activity already in state, so a refresh must come before them.
 */
package com.seldaro.ai.commerce

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private const val TAG = "CommerceAgentService"
/**
 * Sent as the X-App-ID header by auth on every session-authenticated request; the forward
 * preview's returns read does not send it.
 */
private const val APP_ID = "com.seldaro.ai"

const val COMMERCE_POLL_INTERVAL_MS = 20_000L
/**
 * Bounds only the call passed to withFetchTimeout. The bodyAsText reads that follow in the read
 * methods and in mutate run outside this limit.
 */
private const val FETCH_TIMEOUT_MS = 12_000L

/** [withTimeout] whose expiry fails like a network error, so it is reported rather than rethrown. */
private suspend fun <T> withFetchTimeout(block: suspend () -> T): T = try {
    // withTimeout throws TimeoutCancellationException, which is a CancellationException. Every
    // caller rethrows CancellationException, so without this conversion a slow gateway would
    // escape as coroutine cancellation instead of becoming an error message.
    withTimeout(FETCH_TIMEOUT_MS) { block() }
} catch (e: TimeoutCancellationException) {
    // The timeout stays attached as the cause. The message is what the callers' catch blocks put
    // into state.error or a Transport failure.
    throw java.io.IOException("Could not reach the commerce gateway", e)
}

/**
 * Client for the commerce agent gateway: autonomy policy, approval
 * queue, activity ledger, authored triggers, store summary and
 * provisioning.
 *
 * Reads and mutations authenticate with the session access token plus
 * an `X-App-ID` header; only the forward what-if preview reads returns
 * with the commerce pack API key (`X-API-Key`).
 *
 * Reads publish into [state]. A 401/403 flips [CommerceAccess] to
 * [CommerceAccess.Forbidden]; other failures keep the previous data
 * and surface a human-readable message. A 401/403 on a mutation yields
 * [CommerceAgentException.RequiresStoreAdmin].
 */
class CommerceAgentService(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = SeldaroConfig.shared().activeServerAddress,
) {
    /**
     * ignoreUnknownKeys lets the envelopes decode when the gateway adds fields. encodeDefaults
     * makes fields equal to their defaults, such as an empty reason or an empty trigger list,
     * appear in request bodies instead of being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Every write replaces this value with a copy of the current one. Fields a method does not
     * name keep their previous data, which is how a failed read leaves earlier results on screen.
     */
    private val _state = MutableStateFlow(CommerceAgentState())

    val state: StateFlow<CommerceAgentState> = _state.asStateFlow()
    val pendingApprovals: StateFlow<CommerceAgentState> get() = state

    companion object {
        const val POLICY_PATH = "/api/ai/v1/commerce/policy"
        const val APPROVALS_PATH = "/api/ai/v1/commerce/approvals"
        const val ACTIVITY_PATH = "/api/ai/v1/commerce/activity"
        const val TRIGGERS_PATH = "/api/ai/v1/commerce/triggers"
        const val PROVISION_PATH = "/api/ai/v1/commerce/provision"
        const val SUMMARY_PATH = "/api/ai/v1/commerce/summary"
        const val RETURNS_PATH = "/api/ai/v1/returns"
        const val ACTIONS_PATH = "/api/ai/v1/commerce/actions"

        /**
         * Used only by previewForwardWhatIf; all other requests go through auth with the bearer
         * token instead.
         */
        const val API_KEY_HEADER = "X-API-Key"

        /** Default number of recent activity rows replayed by the preview. */
        const val DEFAULT_REPLAY_COUNT = 25

        /** Default summary window. */
        const val DEFAULT_SUMMARY_WINDOW = "7d"

        /** Supported summary windows. */
        val SUMMARY_WINDOWS = listOf("24h", "7d", "30d")

        /** Gateable action categories. */
        val GATEABLE_ACTIONS = listOf("refund", "price", "coupon")

        /** Major-unit → minor-unit conversion; non-positive amounts map to 0. */
        fun majorToMinor(major: Double): Long =
            if (major <= 0) 0 else kotlin.math.round(major * 100).toLong()
    }

    // ── Reads ──────────────────────────────────────────────────────────

    /** Load everything — the page entry point. */
    suspend fun refreshAll() {
        // A missing, blank or unreadable token replaces the whole state, so data from an earlier
        // session is dropped. The individual refresh methods only change access instead.
        if (sessionToken().isNullOrBlank()) {
            _state.value = CommerceAgentState(access = CommerceAccess.SignedOut)
            return
        }
        // The four reads run one after another. Each catches its own failures and returns
        // normally, so a failing policy read does not stop approvals, activity or triggers from
        // loading.
        refreshPolicy()
        refreshApprovals()
        refreshActivity()
        refreshTriggers()
    }

    /** GET the store's autonomy policy. */
    suspend fun refreshPolicy() {
        // sessionToken yields null for a missing key, a blank value or a storage exception, and
        // all three are treated as signed out.
        val token = sessionToken()
        if (token == null) {
            // Only access changes here; previously loaded policy, lists and error stay as they
            // were.
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // Only the policy read clears error at its start. Because refreshAll runs it first, an
        // error from any later read in the same pass stays visible.
        _state.value = _state.value.copy(loadingPolicy = true, error = null)
        try {
            // withFetchTimeout turns a 12 s expiry into an IOException, so it ends in the generic
            // catch below with its message shown as the error.
            val response = withFetchTimeout { policyRequest(token) }
            val status = response.status.value
            if (status !in 200..299) {
                // An auth failure sets no error text; the view is expected to react to Forbidden,
                // and any policy already loaded is kept.
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        loadingPolicy = false,
                    )
                    return
                }
                // Any other non-2xx status, for example 500, becomes "Request failed (HTTP 500)"
                // and leaves access unchanged.
                _state.value = _state.value.copy(
                    loadingPolicy = false,
                    error = "Request failed (HTTP ${response.status.value})",
                )
                return
            }
            // A body that does not match PolicyEnvelope throws here and lands in the generic
            // catch, so the decoder's message becomes the visible error.
            val envelope = json.decodeFromString(
                PolicyEnvelope.serializer(), response.bodyAsText(),
            )
            // A successful read sets Granted, which can undo a Forbidden left by an earlier call.
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                loadingPolicy = false,
                policy = envelope.payload,
            )
        } catch (e: CancellationException) {
            // A 12 s timeout arrives as an IOException from withFetchTimeout and is reported
            // through error below; only real cancellation is rethrown here.
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                loadingPolicy = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /** GET the approval queue. */
    suspend fun refreshApprovals() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // This read does not clear error at its start.
        _state.value = _state.value.copy(loadingApprovals = true)
        try {
            val response = withFetchTimeout { approvalsRequest(token) }
            val status = response.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        loadingApprovals = false,
                    )
                    return
                }
                _state.value = _state.value.copy(
                    loadingApprovals = false,
                    error = "Request failed (HTTP ${response.status.value})",
                )
                return
            }
            val envelope = json.decodeFromString(
                ApprovalsEnvelope.serializer(), response.bodyAsText(),
            )
            // The queue is replaced with the server's list as a whole; no items are merged with
            // the previous list.
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                loadingApprovals = false,
                pendingApprovals = envelope.payload,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                loadingApprovals = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /** GET the first page of the activity ledger. */
    suspend fun refreshActivity() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        // Shares loadingActivity with loadMoreActivity, so either request shows the same activity
        // spinner.
        _state.value = _state.value.copy(loadingActivity = true)
        try {
            val response = withFetchTimeout { activityRequest(token) }
            val status = response.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        loadingActivity = false,
                    )
                    return
                }
                _state.value = _state.value.copy(
                    loadingActivity = false,
                    error = "Request failed (HTTP ${response.status.value})",
                )
                return
            }
            // A blank nextCursor is stored as null, which marks the last page and makes
            // loadMoreActivity a no-op.
            val envelope = json.decodeFromString(
                ActivityEnvelope.serializer(), response.bodyAsText(),
            )
            // First page REPLACES the buffer and adopts the cursor;
            // Load more APPENDS and advances/clears it.
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                loadingActivity = false,
                activity = envelope.payload,
                activityCursor = envelope.nextCursor?.takeIf { it.isNotBlank() },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                loadingActivity = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /** Activity "Load more": fetches the next page and appends it to the buffer. */
    suspend fun loadMoreActivity() {
        // No cursor means no further page. The method returns without touching state, so the
        // loading flag is never raised.
        val cursor = _state.value.activityCursor ?: return
        // Unlike the refresh methods, a missing session here leaves access unchanged.
        val token = sessionToken() ?: return
        _state.value = _state.value.copy(loadingActivity = true)
        try {
            // The cursor is URL-encoded as a query parameter by activityPageRequest, so opaque
            // cursor strings with reserved characters pass through intact.
            val response = withFetchTimeout { activityPageRequest(cursor, token) }
            val status = response.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        loadingActivity = false,
                    )
                    return
                }
                _state.value = _state.value.copy(
                    loadingActivity = false,
                    error = "Request failed (HTTP ${response.status.value})",
                )
                return
            }
            val envelope = json.decodeFromString(
                ActivityEnvelope.serializer(), response.bodyAsText(),
            )
            // Appends without removing duplicates, so 25 rows plus a 25-row page give 50. Access
            // is not set to Granted on this path.
            _state.value = _state.value.copy(
                loadingActivity = false,
                activity = _state.value.activity + envelope.payload,
                activityCursor = envelope.nextCursor?.takeIf { it.isNotBlank() },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                loadingActivity = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    /** GET the authored triggers for this store. */
    suspend fun refreshTriggers() {
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return
        }
        _state.value = _state.value.copy(loadingTriggers = true)
        try {
            // Triggers follow the same status and error handling as approvals and activity. The
            // list is replaced whole, which also drives isProvisioned and isAgentOn in the state.
            val response = withFetchTimeout { triggersRequest(token) }
            val status = response.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        loadingTriggers = false,
                    )
                    return
                }
                _state.value = _state.value.copy(
                    loadingTriggers = false,
                    error = "Request failed (HTTP ${response.status.value})",
                )
                return
            }
            val envelope = json.decodeFromString(
                TriggersEnvelope.serializer(), response.bodyAsText(),
            )
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                loadingTriggers = false,
                triggers = envelope.payload,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "commerce load failed: ${e.message}")
            _state.value = _state.value.copy(
                loadingTriggers = false,
                error = e.message ?: "Could not reach the commerce gateway",
            )
        }
    }

    // ── Summary ────────────────────────────────────────────────────────

    /**
     * `GET /api/ai/v1/commerce/summary?window=` — the read-only store
     * aggregate. A 401/403 flips [CommerceAgentState.access] to
     * [CommerceAccess.Forbidden] and fails with
     * [CommerceAgentException.RequiresStoreAdmin].
     */
    suspend fun summary(window: String = DEFAULT_SUMMARY_WINDOW): Result<CommerceAgentSummary> {
        // Unlike the reads, this reports a missing session both in state and through a NotSignedIn
        // failure.
        val token = sessionToken()
        if (token == null) {
            _state.value = _state.value.copy(access = CommerceAccess.SignedOut)
            return Result.failure(CommerceAgentException.NotSignedIn())
        }
        // loadingSummary is cleared on every path out, except when the call is cancelled.
        _state.value = _state.value.copy(loadingSummary = true, error = null)
        return try {
            val response = withFetchTimeout {
                httpClient.prepareGet {
                    // The window is sent as given after encoding. It is not checked against
                    // SUMMARY_WINDOWS, so an unsupported value is left for the gateway to reject.
                    url("$baseUrl$SUMMARY_PATH?window=${window.encodeURLParameter()}")
                    auth(token)
                }.execute()
            }
            val status = response.status.value
            // Failures other than auth are reported only through the Result; state.error stays as
            // cleared above.
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    _state.value = _state.value.copy(
                        access = CommerceAccess.Forbidden,
                        loadingSummary = false,
                    )
                    // Same as the reads, except the caller also gets RequiresStoreAdmin to act on.
                    return Result.failure(CommerceAgentException.RequiresStoreAdmin())
                }
                _state.value = _state.value.copy(loadingSummary = false)
                return Result.failure(
                    CommerceAgentException.Transport(
                        "Could not load summary (HTTP ${response.status.value})",
                    ),
                )
            }
            val envelope = json.decodeFromString(
                SummaryEnvelope.serializer(), response.bodyAsText(),
            )
            // A 2xx with a null payload fails, and the previously stored summary is kept.
            val payload = envelope.payload
                ?: run {
                    _state.value = _state.value.copy(loadingSummary = false)
                    return Result.failure(
                        CommerceAgentException.Transport("Server returned no summary payload"),
                    )
                }
            _state.value = _state.value.copy(
                access = CommerceAccess.Granted,
                loadingSummary = false,
                summary = payload,
            )
            Result.success(payload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Decode errors and timeouts both end here as Transport failures carrying the
            // exception message.
            Logger.w("CommerceAgentService", "summary load failed: ${e.message}")
            _state.value = _state.value.copy(loadingSummary = false)
            Result.failure(CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"))
        }
    }

    // ── Provisioning ───────────────────────────────────────────────────

    /**
     * `POST /api/ai/v1/commerce/provision` — provision this store's
     * agent and return the parsed outcome.
     */
    suspend fun provisionAgent(): Result<ProvisionResult> {
        // mutate returns the raw response body. Any failure it reports is passed straight back to
        // the caller without parsing.
        val body = mutate { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl$PROVISION_PATH")
                contentType(ContentType.Application.Json)
                auth(token)
            }.execute()
        }.getOrElse { return Result.failure(it) }
        // A 2xx whose envelope has a null payload is treated as a Transport failure, and the
        // refreshes below are skipped.
        val parsed = json.decodeFromString(ProvisionEnvelope.serializer(), body).payload
            ?: return Result.failure(
                CommerceAgentException.Transport("Server returned no provision payload"),
            )
        // Provisioning changes both the policy and the trigger list.
        refreshPolicy()
        // These reads run only after a successful provision. Their own failures go to state.error,
        // not into this Result.
        refreshTriggers()
        return Result.success(parsed)
    }

    // ── Policy ─────────────────────────────────────────────────────────

    /** PUT the whole policy; adopts the server's echo on success. */
    suspend fun savePolicy(policy: CommerceAgentPolicy): Result<CommerceAgentPolicy> {
        // On success, mutate yields the response body, which is expected to echo the stored policy
        // inside a PolicyEnvelope.
        val result = mutate { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Put
                url("$baseUrl$POLICY_PATH")
                contentType(ContentType.Application.Json)
                auth(token)
                setJsonBody(json.encodeToString(CommerceAgentPolicy.serializer(), policy))
            }.execute()
        }
        // State is updated only when the echo carries a payload; a failed save leaves the loaded
        // policy as it was.
        if (result.isSuccess) {
            // Adopt the server's echoed policy without waiting for a reload.
            val body = result.getOrThrow()
            val envelope = json.decodeFromString(PolicyEnvelope.serializer(), body)
            envelope.payload?.let { saved ->
                _state.value = _state.value.copy(
                    access = CommerceAccess.Granted,
                    policy = saved,
                )
            }
        }
        // The Result mirrors that update: the echoed policy, a Transport failure when the echo is
        // empty, or mutate's own failure unchanged.
        return result.let {
            val body = it.getOrElse { error -> return Result.failure(error) }
            val envelope = json.decodeFromString(PolicyEnvelope.serializer(), body)
            envelope.payload?.let { saved -> Result.success(saved) }
                ?: Result.failure(
                    CommerceAgentException.Transport("Server returned no policy payload"),
                )
        }
    }

    // ── Approvals ──────────────────────────────────────────────────────

    suspend fun approve(requestId: String, reason: String? = null): Result<Unit> =
        decideOnApproval(requestId, approve = true, reason = reason)

    /**
     * Unlike approve, reject has no default for reason, so callers must pass it explicitly even
     * when it is null.
     */
    suspend fun reject(requestId: String, reason: String?): Result<Unit> =
        decideOnApproval(requestId, approve = false, reason = reason)

    /**
     * Decide one pending approval: POST approve/reject with a reason
     * body (empty when none), then refresh the approval queue and the
     * activity ledger.
     */
    private suspend fun decideOnApproval(
        requestId: String,
        approve: Boolean,
        reason: String?,
    ): Result<Unit> {
        // The verb selects the endpoint, so a request id "a b" is approved at
        // APPROVALS_PATH/a%20b/approve after path-part encoding.
        val verb = if (approve) "approve" else "reject"
        // targetId lets a 404 surface as NotFound carrying this request id.
        val result = mutate(targetId = requestId) { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl$APPROVALS_PATH/${requestId.encodeURLPathPart()}/$verb")
                contentType(ContentType.Application.Json)
                auth(token)
                // A null reason is sent as {"reason":""}; encodeDefaults keeps the field in the
                // body even though it equals its default.
                setJsonBody(json.encodeToString(ReasonBody.serializer(), ReasonBody(reason.orEmpty())))
            }.execute()
        }
        // On failure the method returns before refreshing, so the queue and ledger in state stay
        // unchanged.
        result.getOrElse { return Result.failure(it) }
        // Both reads run only after a 2xx. Their failures go to state.error while this call still
        // returns success.
        refreshApprovals()
        refreshActivity()
        return Result.success(Unit)
    }

    // ── Activity / revert ──────────────────────────────────────────────

    /**
     * POST revert for one recorded action, then refresh the ledger.
     * A 409 surfaces as [CommerceAgentException.NotReversible].
     */
    suspend fun revert(actionId: String): Result<Unit> {
        // Sends no body and no content type. A 409 from the gateway comes back as NotReversible
        // through mutate.
        val result = mutate(targetId = actionId) { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl$ACTIONS_PATH/${actionId.encodeURLPathPart()}/revert")
                auth(token)
            }.execute()
        }
        result.getOrElse { return Result.failure(it) }
        // Only the ledger is refreshed; the approval queue is left as loaded.
        refreshActivity()
        return Result.success(Unit)
    }

    // ── Triggers ───────────────────────────────────────────────────────

    /** PUT the trigger list, then refresh it. */
    suspend fun saveTriggers(triggers: List<AgentTrigger>): Result<Unit> {
        // The whole list replaces the stored triggers on the server; there is no per-item diff.
        val result = mutate { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Put
                url("$baseUrl$TRIGGERS_PATH")
                contentType(ContentType.Application.Json)
                auth(token)
                // The list is wrapped as {"triggers":[...]}. Because of encodeDefaults, an empty
                // list is still sent as {"triggers":[]}.
                setJsonBody(json.encodeToString(TriggersBody.serializer(), TriggersBody(triggers)))
            }.execute()
        }
        result.getOrElse { return Result.failure(it) }
        // Reloads from the server instead of adopting the sent list, so state shows what the
        // gateway stored.
        refreshTriggers()
        return Result.success(Unit)
    }

    /** POST enable/disable one trigger by id (immediate; no full save). */
    suspend fun setTriggerEnabled(triggerId: String, enabled: Boolean): Result<Unit> {
        // A single-trigger toggle, for example disabling id t1, posts to TRIGGERS_PATH/t1/disable
        // with no body.
        val verb = if (enabled) "enable" else "disable"
        val result = mutate(targetId = triggerId) { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl$TRIGGERS_PATH/${triggerId.encodeURLPathPart()}/$verb")
                auth(token)
            }.execute()
        }
        result.getOrElse { return Result.failure(it) }
        // Re-reading triggers updates isAgentOn, which depends on at least one trigger being
        // enabled.
        refreshTriggers()
        return Result.success(Unit)
    }

    /** POST "Run now" for one trigger, then refresh approvals and activity. */
    suspend fun fireTrigger(triggerId: String): Result<Unit> {
        // Posts to the fire endpoint with no body. A missing trigger comes back as NotFound
        // carrying this id.
        val result = mutate(targetId = triggerId) { token ->
            httpClient.prepareRequest {
                method = HttpMethod.Post
                url("$baseUrl$TRIGGERS_PATH/${triggerId.encodeURLPathPart()}/fire")
                auth(token)
            }.execute()
        }
        result.getOrElse { return Result.failure(it) }
        // A fired trigger may queue approvals or record actions, so both of those lists are
        // reloaded.
        refreshApprovals()
        refreshActivity()
        return Result.success(Unit)
    }

    // ── Save Preview ───────────────────────────────────────────────────

    /**
     * Client-only what-if replay: re-evaluates the newest [count]
     * entries of [CommerceAgentState.activity] under the loaded policy
     * via [replayPolicy]. Returns null when no policy is loaded yet.
     */
    fun previewPolicyOverRecentActivity(count: Int = DEFAULT_REPLAY_COUNT): PolicyReplayResult? {
        // Works only on state that is already loaded and makes no request. The policy used is the
        // one last read or saved.
        val policy = _state.value.policy ?: return null
        // take returns all rows when count exceeds the list, an empty list when nothing is loaded,
        // and throws IllegalArgumentException for a negative count.
        val recent = _state.value.activity.take(count)
        return replayPolicy(policy, recent)
    }

    /**
     * Forward what-if preview: reads the store's current returns and
     * replays the loaded policy against them via [forwardWhatIf].
     *
     * The returns read authenticates with the commerce pack API key
     * (`X-API-Key`, `pack_commerce_api_key` in [CredentialStorage])
     * instead of the session token; without the key this fails fast
     * with guidance. Refund amounts are converted with [majorToMinor].
     */
    suspend fun previewForwardWhatIf(): Result<ForwardWhatIfResult> {
        // Uses the policy held in state; nothing is sent to the server for it.
        val policy = _state.value.policy
            ?: return Result.failure(
                CommerceAgentException.Rejected("Save a policy first to preview it."),
            )
        // A blank or unreadable key counts as absent and returns the guidance message without
        // making a request.
        val apiKey = commerceApiKey()
            ?: return Result.failure(
                CommerceAgentException.Rejected(
                    "The forward preview reads your current returns through the commerce " +
                        "gateway, which needs the Commerce pack API key. Add it in " +
                        "Settings → Domain Packs.",
                ),
            )
        // This path never writes to state and needs no session token; every outcome comes back
        // through the Result.
        return try {
            val response = withFetchTimeout {
                httpClient.prepareGet {
                    url("$baseUrl$RETURNS_PATH")
                    // Authenticates only with the API key; no bearer token or X-App-ID header is
                    // added.
                    header(API_KEY_HEADER, apiKey)
                }.execute()
            }
            val status = response.status.value
            if (status !in 200..299) {
                if (status == 401 || status == 403) {
                    // Unlike the session reads, an auth failure here leaves access unchanged.
                    return Result.failure(CommerceAgentException.RequiresStoreAdmin())
                }
                return Result.failure(
                    CommerceAgentException.Transport("Could not read returns (HTTP ${response.status.value})"),
                )
            }

            val envelope = json.decodeFromString(ReturnsEnvelope.serializer(), response.bodyAsText())
            // Each return becomes a candidate with its refund converted to minor units. For
            // example, 19.99 times 100 is 1998.99… in floating point, and rounding yields 1999;
            // zero or negative amounts become 0.
            val candidates = envelope.payload.returns.map {
                PendingRefundCandidate(
                    it.returnId,
                    it.orderId,
                    it.status,
                    majorToMinor(it.refundAmount),
                )
            }
            // forwardWhatIf receives the already-converted candidates together with the policy
            // from state.
            Result.success(forwardWhatIf(policy, candidates))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w("CommerceAgentService", "forward what-if returns load failed: ${e.message}")
            Result.failure(
                CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"),
            )
        }
    }

    /** The commerce pack API key from secure storage (null when absent/unreadable). */
    private fun commerceApiKey(): String? = try {
        // Same storage as the session token under a separate key, so the two credentials are read
        // independently.
        credentialStorage.get("pack_commerce_api_key")
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        // A storage exception is logged and treated as a missing key, so the caller gets the
        // Settings guidance instead of a crash.
        Logger.i("CommerceAgentService", "CredentialStorage unavailable: ${e.message}")
        null
    }

    // ── Transport core ─────────────────────────────────────────────────

    /**
     * The shared mutate transport: auth-check the session, fire
     * [call], and map the gateway status onto typed failures —
     * 401/403 → [CommerceAgentException.RequiresStoreAdmin] (and access
     * marked forbidden), 409 → [CommerceAgentException.NotReversible],
     * 400/422 → [CommerceAgentException.Rejected],
     * 404 → [CommerceAgentException.NotFound] (`targetId` carries the
     * missing entry), 2xx → the raw response body.
     */
    private suspend fun mutate(
        targetId: String? = null,
        call: suspend (token: String) -> HttpResponse,
    ): Result<String> {
        // A missing session fails with NotSignedIn and, unlike the reads, does not change access
        // in state.
        val token = sessionToken()
            ?: return Result.failure(CommerceAgentException.NotSignedIn())
        return try {
            val response = withFetchTimeout { call(token) }
            // An unreadable body becomes an empty string, so status mapping still runs. A 422 with
            // no body then reads as "Request rejected".
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            // Any 2xx succeeds, including one with an empty body; the callers decide whether that
            // body is enough.
            when (val status = response.status.value) {
                in 200..299 -> Result.success(body)
                401, 403 -> {
                    // Auth failures are the only mutate outcome that writes to state.
                    _state.value = _state.value.copy(access = CommerceAccess.Forbidden)
                    Result.failure(CommerceAgentException.RequiresStoreAdmin())
                }
                409 -> Result.failure(CommerceAgentException.NotReversible())
                // Calls made without targetId, such as provision or saving the policy or triggers,
                // report NotFound with an empty id.
                404 -> Result.failure(CommerceAgentException.NotFound(targetId.orEmpty()))
                400, 422 -> Result.failure(
                    CommerceAgentException.Rejected(errorMessage(body)),
                )
                else -> Result.failure(
                    CommerceAgentException.Transport("Request failed (HTTP ${response.status.value})"),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Timeouts, converted by withFetchTimeout, and connection errors both end here as
            // Transport failures.
            Result.failure(CommerceAgentException.Transport(e.message ?: "Could not reach the commerce gateway"))
        }
    }

    // ── HTTP ───────────────────────────────────────────────────────────

    private suspend fun policyRequest(token: String): HttpResponse =
        httpClient
            .prepareGet { url("$baseUrl$POLICY_PATH"); auth(token) }
            .execute()

    private suspend fun approvalsRequest(token: String): HttpResponse =
        httpClient
            .prepareGet { url("$baseUrl$APPROVALS_PATH"); auth(token) }
            .execute()

    /**
     * Requests the first page with no cursor parameter; refreshActivity adopts whatever cursor
     * comes back.
     */
    private suspend fun activityRequest(token: String): HttpResponse =
        httpClient
            .prepareGet { url("$baseUrl$ACTIVITY_PATH"); auth(token) }
            .execute()

    /** One Load-more page for the given cursor. */
    private suspend fun activityPageRequest(cursor: String, token: String): HttpResponse =
        httpClient
            .prepareGet {
                // encodeURLParameter escapes characters such as & or = in the cursor so they
                // cannot split the query string.
                url("$baseUrl$ACTIVITY_PATH?cursor=${cursor.encodeURLParameter()}")
                auth(token)
            }
            .execute()

    private suspend fun triggersRequest(token: String): HttpResponse =
        httpClient
            .prepareGet { url("$baseUrl$TRIGGERS_PATH"); auth(token) }
            .execute()

    /** Bearer access token plus the `X-App-ID` header. */
    private fun HttpRequestBuilder.auth(token: String) {
        // Adds the bearer access token, which the gateway checks for every session-authenticated
        // read and mutation.
        bearerAuth(token)
        header("X-App-ID", APP_ID)
    }

    /** Sets an already-encoded JSON string as the request body. */
    private fun HttpRequestBuilder.setJsonBody(body: String) {
        // Callers set the JSON content type separately before calling this; setBody sends the
        // string exactly as encoded.
        setBody(body)
    }

    // ── Session / response helpers ─────────────────────────────────────

    private fun errorMessage(body: String): String {
        // Decoding failures become null, so any body that is not JSON falls through to the
        // raw-text branch below.
        val envelope = runCatching {
            json.decodeFromString(ErrorEnvelope.serializer(), body)
        }.getOrNull()
        val message = envelope?.message
        // For example, {"message":"limit too high"} yields that text. {"code":"X"} has an empty
        // message and is shown raw.
        if (!message.isNullOrBlank()) return message
        // A non-JSON body shows at most its first 200 characters, and an empty or blank body
        // yields "Request rejected".
        return body.take(200).ifBlank { "Request rejected" }
    }

    private fun sessionToken(): String? = try {
        // A blank stored token is treated the same as no token.
        credentialStorage.get("access_token")
            ?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        // Storage exceptions are logged and reported as signed out instead of being thrown to the
        // caller.
        Logger.i("CommerceAgentService", "CredentialStorage unavailable: ${e.message}")
        null
    }

    // ── Request bodies ─────────────────────────────────────────────────

    @Serializable
    private data class ReasonBody(val reason: String = "")

    @Serializable
    private data class TriggersBody(val triggers: List<AgentTrigger> = emptyList())
}
