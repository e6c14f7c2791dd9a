package com.seldaro.ai.policy

import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.constant.joinUrl
import com.seldaro.core.feature.aigateway.event.AiGatewayEvent
import com.seldaro.core.feature.aigateway.model.AiOrgPolicy
import com.seldaro.core.feature.auditlog.event.AuditLogEvent
import com.seldaro.core.feature.subscription.event.SubscriptionEvent
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * The organisation's AI policy and entitlements, read from the server, and applied to the
 * provider layer ([AIProviderManager.applyPolicy]) and the [AutoRouter]'s local-only lock.
 * Also reads the org's usage and audit log for the settings and cost screens.
 */
class OrgPolicyManager(
    private val secrets: Lazy<CredentialStorage>,
    private val httpClient: Lazy<HttpClient>,
    private val providers: Lazy<AIProviderRegistry>,
    private val autoRouter: Lazy<AutoRouter>,
    private val baseUrl: () -> String = { SeldaroConfig.shared().activeServerAddress },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _policy = MutableStateFlow<AiOrgPolicy?>(null)
    val policy: StateFlow<AiOrgPolicy?> = _policy.asStateFlow()

    private val _entitlements = MutableStateFlow<EntitlementSummary?>(null)
    val entitlements: StateFlow<EntitlementSummary?> = _entitlements.asStateFlow()

    /** True once the last [refresh] read both the policy and the entitlements. */
    private val _hasFetchedSuccessfully = MutableStateFlow(false)
    val hasFetchedSuccessfully: StateFlow<Boolean> = _hasFetchedSuccessfully.asStateFlow()

    init {
        scope.launch { refresh() }
    }

    /** Read the policy and entitlements and apply the policy; a failure keeps the last values. */
    suspend fun refresh() {
        val ok = try {
            val policyBody = get(AiGatewayEvent.api + AiGatewayEvent.policy)
            val entitlementBody = get(AiGatewayEvent.api + "/entitlements")
            val policy = json.decodeFromString(PolicyEnvelope.serializer(), policyBody).payload
            _entitlements.value = json.decodeFromString(EntitlementSummaryEnvelope.serializer(), entitlementBody).payload
            _policy.value = policy
            apply(policy)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "org policy fetch failed: ${e.message}")
            false
        }
        _hasFetchedSuccessfully.value = ok
    }

    /** The org's AI usage, grouped by [groupBy] (e.g. user or model). */
    suspend fun fetchUsage(groupBy: String): Result<List<OrgUsageRow>> = runFetch {
        json.decodeFromString(UsageEnvelope.serializer(), get(AiGatewayEvent.api + AiGatewayEvent.usage, "groupBy" to groupBy)).payload
    }

    /** The org's audit log, served as one JSON entry per line. */
    suspend fun fetchAuditLog(): Result<List<AuditLogEntry>> = runFetch {
        parseAuditLogNdjson(get(AuditLogEvent.api + AuditLogEvent.list))
    }

    /** The org's subscription invoices, for the billing history. */
    suspend fun fetchInvoices(): Result<List<InvoiceSummary>> = runFetch {
        json.decodeFromString(InvoiceListEnvelope.serializer(), get(SubscriptionEvent.invoiceApi + SubscriptionEvent.LIST)).payload
    }

    private fun apply(policy: AiOrgPolicy?) {
        (providers.value as? AIProviderManager)?.applyPolicy(
            providerAllowlist = policy?.providerAllowlist,
            modelAllowlist = policy?.modelAllowlist,
            localOnly = policy?.localOnlyMode == true,
        )
        autoRouter.value.setOrgLocked(policy?.localOnlyMode == true)
    }

    private suspend fun <T> runFetch(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** GET [path] with the session token; throws on no session or a non-2xx status. */
    private suspend fun get(path: String, vararg query: Pair<String, String>): String {
        val token = secrets.value["access_token"]?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Not signed in")
        val response = httpClient.value.get(joinUrl(baseUrl(), path)) {
            query.forEach { (k, v) -> parameter(k, v) }
            headers {
                append("Authorization", "Bearer $token")
                append("X-App-ID", APP_ID)
            }
        }
        val body = response.bodyAsText()
        if (response.status.value !in 200..299) {
            throw IllegalStateException("Request failed (HTTP ${response.status.value})")
        }
        return body
    }

    private companion object {
        const val TAG = "OrgPolicyManager"
        const val APP_ID = "com.seldaro.ai"
    }
}
