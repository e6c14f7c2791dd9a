/*
 * Fetches the backend feature catalogue over Ktor with the stored access token and publishes
 * whether the subscription-gate entry is enabled for the current business. refresh runs
 * fetchGateFlag under a timeout, writes the result into gateEnabled and returns it, so
 * subscriptionGateEnabled reads false until a refresh yields true. fetchGateFlag returns false
 * instead of throwing when the token is missing, the request fails, the status is not 200, the
 * body is unreadable or unparsable, or the entry is absent; cancellation still propagates.
 */
package com.seldaro.ai.auth

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Ktor-backed implementation of [RemoteKillSwitches]. Performs a single
 * suspending fetch of the feature catalogue, parses the JSON body and
 * fails closed on every error.
 */
class KtorRemoteKillSwitches(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val businessIdProvider: () -> String = { "" },
    private val baseUrl: String = SeldaroConfig.shared().activeServerAddress,
) : RemoteKillSwitches {

    // Starts false, so collectors see the gate off before any refresh completes.
    private val gateEnabled = MutableStateFlow(false)
    override val subscriptionGateEnabled: StateFlow<Boolean> = gateEnabled.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun refresh(): Boolean {
        // withTimeoutOrNull gives null on timeout, which is mapped to false: a request still
        // pending after 5 seconds sets the gate off.
        val value = withTimeoutOrNull(REFRESH_TIMEOUT_MS) {
            fetchGateFlag()
        } ?: false
        gateEnabled.value = value
        return value
    }

    private suspend fun fetchGateFlag(): Boolean {
        // A null or blank token returns before any network call is made.
        val accessToken = credentialStorage.get("access_token")?.takeIf { it.isNotBlank() }
            ?: return false

        val response = try {
            httpClient.get("$baseUrl$CATALOG_PATH") {
                headers {
                    append("Authorization", "Bearer $accessToken")
                    append("X-App-ID", APP_ID)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, including the timeout raised by withTimeoutOrNull, is
            // not logged and swallowed as a fetch failure.
            throw e
        } catch (e: Throwable) {
            Logger.w(TAG, "Feature-catalog fetch failed: ${e.message}")
            return false
        }

        // Any status other than exactly 200 leaves the gate off, including other 2xx codes.
        if (response.status != HttpStatusCode.OK) {
            Logger.w(TAG, "Feature-catalog returned HTTP ${response.status.value} — gate stays off")
            return false
        }

        val bodyText = try {
            response.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.w(TAG, "Feature-catalog body unreadable: ${e.message}")
            return false
        }

        val payload = try {
            json.decodeFromString(FeatureCatalogListPayload.serializer(), bodyText).payload
        } catch (e: Exception) {
            Logger.w(TAG, "Feature-catalog body did not parse: ${e.message}")
            return false
        }

        // Only the first entry with the gate key is checked, and the business id is read at fetch
        // time rather than at construction.
        val flag = payload.firstOrNull { it.key == SUBSCRIPTION_GATE_FLAG_KEY } ?: return false
        return flag.isEnabledFor(businessIdProvider())
    }

    private companion object {
        const val TAG = "RemoteKillSwitches"
        // Sent as the X-App-ID header.
        const val APP_ID = "YOUR_APP_ID"
        // Authenticated feature-catalogue list endpoint.
        const val CATALOG_PATH = "/api/admin/feature-catalog"
        // Upper bound for a single refresh.
        const val REFRESH_TIMEOUT_MS = 5_000L
    }
}
