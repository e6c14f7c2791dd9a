package com.seldaro.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.core.constant.SeldaroConfig

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Fetches the remote [RemoteAppPolicy] and exposes the merged
 * [EffectiveAppPolicy] that every gate reads.
 *
 * Fail-open contract: ANY failure — timeout, network error, bad JSON, an
 * unknown `schema_version` — leaves the current policy (initially the
 * compiled-in defaults) in place.
 */
class RemoteAppPolicyService(
    private val httpClient: HttpClient,
    private val policyUrl: String = SeldaroConfig.shared().getRestApiEndPointFor("app-policy.json"),
    private val currentVersion: String = SeldaroAiIdentity.VERSION_NAME,
) {
    /**
     * Unknown keys are ignored so a policy file with newer fields still decodes. Lenient parsing
     * also accepts loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Gates read the compiled-in defaults until a refresh succeeds, so the flow always holds a
     * usable policy.
     */
    private val _effective = MutableStateFlow(EffectiveAppPolicy.COMPILED_IN)

    /** Current effective policy. Starts at [EffectiveAppPolicy.COMPILED_IN] and
     *  is replaced after [refresh] succeeds. */
    val effective: StateFlow<EffectiveAppPolicy> = _effective.asStateFlow()

    /**
     * Fetch the policy once and, on success, update [effective] to match.
     * Returns `true` when a remote policy was applied.
     */
    suspend fun refresh(): Boolean {
        // Null covers a timeout, a non-200 status and any thrown error. In each case the current
        // policy stays as it was.
        val policy = fetch() ?: return false

        // The schema check runs before merge, so a policy with an unknown schema version never
        // replaces the current one.
        if (policy.schemaVersion !in RemoteAppPolicy.SUPPORTED_SCHEMA_VERSIONS) {
            Logger.w(TAG, "Ignoring policy with unsupported schema_version=${policy.schemaVersion}")
            return false
        }

        _effective.value = merge(policy)
        Logger.d(TAG, "Applied remote policy (minVersion=${policy.minVersion ?: "unset"})")
        return true
    }

    /**
     * Turn a remote [policy] into an [EffectiveAppPolicy], falling back to
     * defaults for missing or malformed fields.
     */
    private fun merge(policy: RemoteAppPolicy): EffectiveAppPolicy {
        // A missing or malformed minimum becomes "0.0.0", not a compiled-in value. The recommended
        // version, by contrast, falls back to the compiled-in one.
        val minVersion = sanitizeVersion(policy.minVersion) ?: "0.0.0"
        val recommended = sanitizeVersion(policy.recommendedVersion)
            ?: SeldaroAiIdentity.RECOMMENDED_VERSION

        return EffectiveAppPolicy(
            minVersion = minVersion,
            recommendedVersion = recommended,
            // Only an explicit `false` disables execution; missing/true = allowed.
            agentExecutionEnabled = policy.agentExecutionEnabled ?: true,
            // Cap the length of remote-controlled text. min_version/recommended_version
            // are already bounded (sanitizeVersion); the notice is the one free-form field.
            notice = policy.notice?.take(MAX_NOTICE_CHARS)?.takeIf { it.isNotBlank() },
            fromRemote = true,
        )
    }

    /**
     * Accept a dotted-numeric version string (`"1.2.0"`) of one to four parts.
     * Anything else yields null — callers then fall back to the compiled-in
     * default.
     */
    private fun sanitizeVersion(raw: String?): String? {
        // Trimming first means " 1.2 " is accepted and returned as "1.2".
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // "1..2" splits into an empty part and "1.2.3.4.5" into five parts, and both are rejected
        // below.
        val numericParts = value.split(".")
        if (numericParts.size !in 1..4) return null
        // Six digits per part bound an accepted version at 27 characters: four parts of six digits
        // plus three dots.
        val valid = numericParts.all { it.isNotEmpty() && it.length <= 6 && it.all(Char::isDigit) }
        if (!valid) {
            Logger.w(TAG, "Rejecting malformed version in remote policy")
            return null
        }
        return value
    }

    private suspend fun fetch(): RemoteAppPolicy? = try {
        // On timeout this yields null rather than throwing. The limit covers both the request and
        // reading the body.
        withTimeoutOrNull(FETCH_TIMEOUT_MS) {
            val response = httpClient.get(policyUrl)
            if (response.status != HttpStatusCode.OK) {
                Logger.d(TAG, "Policy fetch returned ${response.status.value}; keeping defaults")
                null
            } else {
                val body = response.body<String>()
                json.decodeFromString<RemoteAppPolicy>(body)
            }
        }
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the broad catch below never swallows the caller's
        // cancellation.
        throw c
    } catch (e: Exception) {
        // Broad by design: ANY failure must fail open to the compiled-in defaults.
        Logger.d(TAG, "Policy fetch failed (${e.message}); keeping compiled-in defaults")
        null
    }

    private companion object {
        const val TAG = "RemoteAppPolicy"

        /** Hard ceiling on the fetch; on timeout the current policy is kept. */
        const val FETCH_TIMEOUT_MS = 4_000L

        /** Max length of the free-form maintenance notice surfaced in the UI. */
        const val MAX_NOTICE_CHARS = 500
    }
}
