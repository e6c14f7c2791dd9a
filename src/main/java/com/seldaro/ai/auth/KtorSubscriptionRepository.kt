package com.seldaro.ai.auth

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * [SubscriptionRepository] backed by the Ktor client: reads the user's
 * subscription from `GET /api/subscription` and starts checkout sessions via
 * `POST /api/subscription/checkout`.
 */
class KtorSubscriptionRepository(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = SeldaroConfig.shared().activeServerAddress,
) : SubscriptionRepository {

    /**
     * Starts as UNKNOWN until a refresh completes; observers should treat it as "not yet known",
     * not as FREE.
     */
    private val _subscription = MutableStateFlow(Subscription.UNKNOWN)
    override val subscription: StateFlow<Subscription> = _subscription.asStateFlow()

    /**
     * SupervisorJob keeps one failed background refresh from cancelling the scope for later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val json = Json {
        // Lets the backend add response fields without breaking decoding of Subscription or the
        // checkout payloads.
        ignoreUnknownKeys = true
    }

    /**
     * Best-effort background refresh.
     */
    fun refreshAsync() {
        // The return value is dropped; callers observe the outcome through subscription.
        scope.launch { refresh() }
    }

    override suspend fun refresh(): Subscription {
        val result: Subscription? = withTimeoutOrNull(REFRESH_TIMEOUT_MS) {
            try {
                // With no stored token this returns UNKNOWN and leaves the state flow untouched.
                val token = credentialStorage.get("access_token")
                    ?: return@withTimeoutOrNull Subscription.UNKNOWN

                val response = httpClient.get("$baseUrl/api/subscription") {
                    headers {
                        append("Authorization", "Bearer $token")
                        append("X-App-ID", APP_ID)
                    }
                }

                when (response.status) {
                    HttpStatusCode.OK -> {
                        val body = response.bodyAsText()
                        val sub = json.decodeFromString(
                            Subscription.serializer(),
                            body,
                        )
                        _subscription.value = sub
                        sub
                    }
                    // 404 or 503 means the FREE default.
                    HttpStatusCode.NotFound, HttpStatusCode.ServiceUnavailable -> {
                        _subscription.value = Subscription.FREE_DEFAULT
                        Subscription.FREE_DEFAULT
                    }
                    else -> {
                        Logger.w(TAG, "Refresh failed: ${response.status}")
                        // Any other status keeps and returns the last known value instead of
                        // downgrading the user.
                        _subscription.value
                    }
                }
            } catch (t: Throwable) {
                Logger.w(TAG, "Refresh threw: ${t.message}")
                // Any thrown failure, including a body that does not decode, drops the state to
                // FREE_DEFAULT.
                _subscription.value = Subscription.FREE_DEFAULT
                Subscription.FREE_DEFAULT
            }
        }
        // On timeout the state flow keeps its previous value, but this call still reports UNKNOWN.
        return result ?: Subscription.UNKNOWN
    }

    /** Convenience wrapper over [startCheckoutDetailed] for callers that only need the URL. */
    override suspend fun startCheckout(tier: SubscriptionTier): String? =
        (startCheckoutDetailed(tier) as? CheckoutStart.Ready)?.checkoutUrl

    /**
     * Backend-bridged checkout that returns a checkout URL to open.
     *
     * [CheckoutStart] makes every non-opening outcome a distinct state so the
     * caller can surface a real message.
     */
    override suspend fun startCheckoutDetailed(tier: SubscriptionTier): CheckoutStart {
        val token = credentialStorage.get("access_token")
            ?: return CheckoutStart.NotSignedIn
        // A blank stored token counts as signed out, the same as no token.
        if (token.isBlank()) return CheckoutStart.NotSignedIn

        // A timeout yields `null`; a transport failure becomes `Unavailable`
        // carrying the cause.
        val response: HttpResponse = try {
            withTimeoutOrNull(CHECKOUT_TIMEOUT_MS) {
                httpClient.post("$baseUrl/api/subscription/checkout") {
                    contentType(ContentType.Application.Json)
                    headers {
                        append("Authorization", "Bearer $token")
                        append("X-App-ID", APP_ID)
                    }
                    setBody("{}")
                }
            }
        } catch (cause: CancellationException) {
            // Rethrown so cancelling the caller propagates instead of being reported as
            // Unavailable.
            throw cause
        } catch (t: Throwable) {
            Logger.w(TAG, "Checkout request failed: ${t.message}")
            return CheckoutStart.Unavailable(t.message ?: "the network request failed")
        } ?: return CheckoutStart.Unavailable("the billing service did not respond in time")

        // Body-read failure degrades to an empty body, which the status-code
        // mapping below turns into a reasoned `Unavailable` rather than a crash.
        val body: String = try {
            response.bodyAsText()
        } catch (cause: CancellationException) {
            throw cause
        } catch (t: Throwable) {
            Logger.w(TAG, "Checkout response unreadable: ${t.message}")
            ""
        }

        return when (response.status) {
            HttpStatusCode.OK -> parseCheckout(body)
            // Both 401 and 403 send the user back to sign-in rather than showing a billing error.
            HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden -> CheckoutStart.NotSignedIn
            // 503 means billing isn't configured on the backend.
            HttpStatusCode.ServiceUnavailable -> CheckoutStart.BillingNotConfigured
            // Keep the backend's own envelope message when it sent one, so the
            // user sees the actual cause.
            else -> {
                Logger.w(TAG, "Checkout returned HTTP ${response.status.value}")
                CheckoutStart.Unavailable(
                    serverMessage(body) ?: "the billing service returned HTTP ${response.status.value}",
                )
            }
        }
    }

    private fun parseCheckout(body: String): CheckoutStart {
        val payload = try {
            json.decodeFromString(CheckoutSessionResponse.serializer(), body)
        } catch (t: Exception) {
            Logger.w(TAG, "Checkout response did not parse: ${t.message}")
            return CheckoutStart.Unavailable("the billing service sent an unreadable response")
        }
        val checkoutUrl = payload.checkoutUrl
        // A 200 with a blank URL is still a failure; the payload's own message is preferred when
        // present.
        if (checkoutUrl.isBlank()) {
            return CheckoutStart.Unavailable(
                payload.message.takeIf { it.isNotBlank() }
                    ?: "the billing service returned no checkout URL",
            )
        }
        return CheckoutStart.Ready(
            checkoutUrl = checkoutUrl,
            seats = payload.seats,
            quantity = payload.quantity,
            unitAmountMinorInr = payload.unitAmountMinorInr,
            totalAmountMinorInr = payload.totalAmountMinorInr,
        )
    }

    /**
     * Pulls the backend's own `message` out of its error envelope so a failed
     * checkout explains *why*. Null when the body is blank, isn't the envelope
     * shape or carries a blank message — callers fall back to a status-based
     * message.
     */
    private fun serverMessage(body: String): String? {
        // Skips decoding when the body-read fallback produced an empty string.
        if (body.isBlank()) return null
        return try {
            json.decodeFromString(ApiErrorEnvelope.serializer(), body).message.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        const val TAG = "SubscriptionRepository"
        const val APP_ID = "YOUR_APP_ID"
        /**
         * Refresh gives up after 5 s; checkout waits up to 20 s because it creates a session
         * server-side.
         */
        const val REFRESH_TIMEOUT_MS = 5_000L
        const val CHECKOUT_TIMEOUT_MS = 20_000L
    }
}
