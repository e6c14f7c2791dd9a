package com.seldaro.ai.telemetry

import com.seldaro.core.constant.SeldaroConfig
import com.russhwolf.settings.Settings
import com.seldaro.ai.common.Constants
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.concurrent.Volatile
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The telemetry client.
 *   POST <endpoint>  Body: { installId, event, timestamp, appVersion, ...props }
 *
 *   A 404/410 from the server is read below as "the server has turned telemetry off": we flip
 *   [killed], so the client stops posting for the session.
 */
class TelemetryImpl(
    private val httpClient: HttpClient,
    private val settings: Settings,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    /** Endpoint events are posted to. */
    private val endpoint: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/telemetry/ai"),
) : Telemetry {

    /**
     * Read from settings on every access, so a toggle takes effect on the next track call.
     */
    override var isEnabled: Boolean
        get() = settings.getBoolean(ENABLED_KEY, false)
        set(value) = settings.putBoolean(ENABLED_KEY, value)

    /** One-way circuit breaker set when the server tells us telemetry is disabled (kill-switch). */
    @Volatile
    private var killed = false

    override fun track(name: String, properties: Map<String, String>) {
        // killed is checked first, and nothing here clears it, so this instance never posts again
        // once the server switch trips.
        if (killed || !isEnabled) return
        // Egress guard: never ship an event name or value that looks like free text / a path / a URL.
        if (name.looksLikePii()) return
        // One suspicious key or value drops the whole event, not just that property.
        if (properties.any { (k, v) -> k.looksLikePii() || v.looksLikePii() }) return

        // The payload is built on the caller's thread, so the timestamp is the call time, not the
        // send time.
        val payload: JsonObject = buildJsonObject {
            put("installId", installId)
            put("event", name)
            put("timestamp", Clock.System.now().toEpochMilliseconds())
            put("appVersion", Constants.APP_VERSION)
            properties.forEach { (key, value) -> put(key, value) }
        }
        // Network errors and exceptions are caught and only logged; the event is not retried or
        // queued.
        scope.launch {
            runCatching {
                val response = httpClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    setBody(TelemetryJson.encodeToString(JsonObject.serializer(), payload))
                }
                // Honour the server kill-switch: a 404 or 410 means telemetry is off. Stop
                // posting for the rest of the session.
                if (response.status.value in listOf(404, 410)) {
                    killed = true
                    Logger.i(TAG, "telemetry disabled by server (${response.status.value})")
                }
            }.onFailure { Logger.d(TAG, "telemetry post failed: ${it.message}") }
        }
    }

    /** Persisted random install id, created on first use. */
    private val installId: String by lazy {
        settings.getStringOrNull(INSTALL_ID_KEY) ?: generateInstallId().also {
            // Stored on first read so later events share the same id.
            settings.putString(INSTALL_ID_KEY, it)
        }
    }

    private companion object {
        const val TAG = "Telemetry"
        const val ENABLED_KEY = "telemetry_enabled"
        const val INSTALL_ID_KEY = "telemetry_install_id"
    }
}
