package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.installCertPinning
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.AttributeKey
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * EngineClient — talks to the local AI engine using JSON-over-HTTP on 127.0.0.1.
 *
 * Endpoints:
 *   GET  /health                    → EngineHealthResponse
 *   POST /models/load               → { "model_id": "..." }
 *   POST /models/unload             → { "model_id": "..." }
 *   POST /models/warmup             → { "model_id": "..." }
 *   POST /predict                   → EngineToken JSON lines (JsonLines streaming)
 *   POST /embeddings                → { "embeddings": [[...], ...] }
 *   GET  /models                    → EngineModelsResponse
 */
class EngineClient(
    /** Unix domain socket path. Defaults to /tmp/seldaro-ai-engine.sock */
    val socketPath: String = "/tmp/seldaro-ai-engine.sock",
    /** TCP port of the engine; an engine port override takes precedence. */
    httpPort: Int = 8089,
    private val httpClient: HttpClient = defaultHttpClient(),
) {
    /**
     * A non-null override replaces the constructor port.
     */
    private val httpPort: Int = getEnginePortOverride() ?: httpPort

    /**
     * Tolerates extra fields from the engine so that responses still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _healthState = MutableStateFlow<EngineHealth>(EngineHealth.Unknown)
    /** Current engine reachability. */
    val healthState: StateFlow<EngineHealth> = _healthState.asStateFlow()

    // Supervised background scope that drives the periodic health probes.
    private val healthScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var consecutiveHealthFailures = 0
    private var healthChecker: Job? = null

    /**
     * Always loopback, rebuilt on each access from the resolved port.
     */
    private val baseUrl: String get() = "http://127.0.0.1:$httpPort"

    // ── Health ────────────────────────────────────────────────────────────────

    /** Returns true only if the engine answers /health with 200 within 5 seconds. Never throws. */
    suspend fun isAvailable(): Boolean = try {
        val response = httpClient.get("$baseUrl/health") {
            timeout { requestTimeoutMillis = HEALTH_TIMEOUT_MS; connectTimeoutMillis = HEALTH_TIMEOUT_MS }
        }
        response.status.value == 200
    } catch (e: Exception) {
        false
    }

    /** Retrieves engine health metadata. Failures are not swallowed silently — caller decides. */
    suspend fun getHealth(): EngineHealthResponse {
        // Retry transient failures with exponential backoff before giving up.
        var lastError: Exception? = null
        // The range is inclusive, so there are HEALTH_RETRY_COUNT + 1 = 3 attempts in total.
        for (attempt in 0..HEALTH_RETRY_COUNT) {
            try {
                val response = httpClient.get("$baseUrl/health") {
                    timeout { requestTimeoutMillis = HEALTH_TIMEOUT_MS; connectTimeoutMillis = HEALTH_TIMEOUT_MS }
                }
                val body = response.bodyAsText()
                val health = json.decodeFromString<EngineHealthResponse>(body)
                _isConnected.value = true
                consecutiveHealthFailures = 0
                _healthState.value = EngineHealth.Healthy
                return health
            } catch (e: Exception) {
                lastError = e
                if (attempt < HEALTH_RETRY_COUNT) {
                    // Backoff doubles per retry: attempt 0 waits 500 ms, attempt 1 waits 1000 ms,
                    // and the last attempt does not wait.
                    delay(HEALTH_RETRY_DELAY_MS shl attempt)
                }
            }
        }
        // Only the connection flag drops here; healthState and the failure counter are left to the
        // background probe.
        _isConnected.value = false
        // lastError is never null here, because the loop runs at least once and every successful
        // attempt returns early.
        throw lastError!!
    }

    /**
     * Begins a supervised background coroutine that probes /health every 10s.
     * After [HEALTH_FAILURE_THRESHOLD] consecutive failures the engine is
     * considered dead and [_healthState] flips to [EngineHealth.Stale].
     */
    fun startHealthChecker() {
        // Keeps a second probe loop from starting while one is running.
        if (healthChecker?.isActive == true) return
        healthChecker = healthScope.launch {
            while (isActive) {
                // The first probe runs at once. Probes then follow every 10 s plus the time each
                // probe takes.
                runHealthProbe()
                delay(HEALTH_CHECK_INTERVAL_MS)
            }
        }
    }

    /** Stops the background health checker. Safe to call multiple times. */
    fun stopHealthChecker() {
        healthChecker?.cancel()
        healthChecker = null
    }

    internal suspend fun runHealthProbe() {
        try {
            // A probe that overruns HEALTH_TIMEOUT_MS yields null and counts as a failure, like an
            // exception or a non-200 status.
            val response = withTimeoutOrNull(HEALTH_TIMEOUT_MS) {
                httpClient.get("$baseUrl/health") {
                    timeout { requestTimeoutMillis = HEALTH_TIMEOUT_MS; connectTimeoutMillis = HEALTH_TIMEOUT_MS }
                }
            }
            // Only status 200 counts as healthy. Other 2xx codes count as failures.
            if (response != null && response.status.value == 200) {
                consecutiveHealthFailures = 0
                _isConnected.value = true
                _healthState.value = EngineHealth.Healthy
                return
            }
        } catch (_: Exception) {
            // treated as failure below
        }
        consecutiveHealthFailures += 1
        _isConnected.value = false
        // The second check makes the warning log once per transition to Stale. Only a successful
        // probe or getHealth resets the counter.
        if (consecutiveHealthFailures >= HEALTH_FAILURE_THRESHOLD &&
            _healthState.value != EngineHealth.Stale
        ) {
            Logger.w(TAG, "Engine unreachable after $consecutiveHealthFailures consecutive probes; marking Stale")
            _healthState.value = EngineHealth.Stale
        }
    }

    // ── Model lifecycle ───────────────────────────────────────────────────────

    suspend fun loadModel(modelId: String): Boolean = try {
        val response = httpClient.post("$baseUrl/models/load") {
            contentType(ContentType.Application.Json)
            setBody(modelIdBody(modelId))
            timeout {
                requestTimeoutMillis = PREDICT_TIMEOUT_MS
                connectTimeoutMillis = MODEL_OP_TIMEOUT_MS
            }
        }
        // Any 2xx counts as success. Every exception, including a timeout, maps to false.
        response.status.value in 200..299
    } catch (e: Exception) {
        false
    }

    suspend fun unloadModel(modelId: String): Boolean = try {
        val response = httpClient.post("$baseUrl/models/unload") {
            contentType(ContentType.Application.Json)
            setBody(modelIdBody(modelId))
            timeout {
                requestTimeoutMillis = MODEL_OP_TIMEOUT_MS
                connectTimeoutMillis = MODEL_OP_TIMEOUT_MS
            }
        }
        // Same contract as loadModel: 2xx means true, anything else false.
        response.status.value in 200..299
    } catch (e: Exception) {
        false
    }

    /**
     * Calls `POST /embeddings` with a batch of inputs and returns one [FloatArray]
     * per input, preserving order.
     */
    suspend fun embed(input: List<String>, model: String): List<FloatArray> {
        val body = json.encodeToString(EmbedRequest.serializer(), EmbedRequest(model = model, input = input))
        val response = httpClient.post("$baseUrl/embeddings") {
            contentType(ContentType.Application.Json)
            setBody(body)
            timeout { requestTimeoutMillis = PREDICT_TIMEOUT_MS; connectTimeoutMillis = HEALTH_TIMEOUT_MS }
        }
        // Non-2xx responses throw with the raw body text included in the message.
        if (response.status.value !in 200..299) {
            val error = response.bodyAsText()
            throw EngineException("Engine /embeddings returned HTTP ${response.status.value}: $error")
        }
        val data = try {
            json.decodeFromString<EngineEmbeddingsResponse>(response.bodyAsText())
        } catch (e: Exception) {
            throw EngineException("Engine /embeddings returned malformed JSON: ${e.message}", e)
        }
        // Each vector is narrowed to Float, and the order of input strings is kept.
        return data.embeddings.map { raw -> FloatArray(raw.size) { i -> raw[i].toFloat() } }
    }

    suspend fun listModels(): EngineModelsResponse {
        val response = httpClient.get("$baseUrl/models") {
            timeout { requestTimeoutMillis = HEALTH_TIMEOUT_MS; connectTimeoutMillis = HEALTH_TIMEOUT_MS }
        }
        val body = response.bodyAsText()
        return json.decodeFromString<EngineModelsResponse>(body)
    }

    /**
     * Calls `POST /models/warmup` to preload a model before any prediction.
     * Failures are logged but never thrown.
     */
    suspend fun warmup(modelId: String): Boolean = try {
        val response = httpClient.post("$baseUrl/models/warmup") {
            contentType(ContentType.Application.Json)
            setBody(modelIdBody(modelId))
            timeout {
                requestTimeoutMillis = PREDICT_TIMEOUT_MS
                connectTimeoutMillis = HEALTH_TIMEOUT_MS
            }
        }
        // Same 2xx rule, but a failure is logged before false is returned.
        response.status.value in 200..299
    } catch (e: Exception) {
        Logger.w(TAG, "Warmup failed for model $modelId: ${e.message}", e)
        false
    }

    // ── Streaming inference ───────────────────────────────────────────────────

    /**
     * Sends a predict request and emits [EngineToken]s as they arrive.
     *
     * Each line is guarded by an idle timeout of [tokenTimeoutMs] — if no
     * line arrives within that window the flow fails.
     */
    fun predict(
        modelId: String,
        inputText: String,
        config: GenerationConfig = GenerationConfig(),
        stream: Boolean = true,
        tokenTimeoutMs: Long = 5_000L,
    ): Flow<EngineToken> {
        // Block predictions when the engine has been flagged dead.
        if (_healthState.value == EngineHealth.Stale) {
            throw IllegalStateException("Engine unreachable")
        }
        return flow {
            // The flow is cold, so the state is checked again at collection time as well as at
            // call time. It may have turned Stale in between.
            if (_healthState.value == EngineHealth.Stale) {
                throw IllegalStateException("Engine unreachable")
            }

            val requestBody = json.encodeToString(
                PredictRequest.serializer(),
                PredictRequest(modelId, inputText, config, stream),
            )

            val statement = httpClient.preparePost("$baseUrl/predict") {
                contentType(ContentType.Application.Json)
                setBody(requestBody)
                timeout {
                    requestTimeoutMillis = PREDICT_TIMEOUT_MS
                    connectTimeoutMillis = HEALTH_TIMEOUT_MS
                    socketTimeoutMillis = PREDICT_TIMEOUT_MS
                }
            }

            // Read the JSON-lines stream; each line must arrive within the idle timeout.
            statement.execute { response ->
                val channel = response.bodyAsChannel()
                while (true) {
                    // withTimeout throws if no line arrives in time, which fails the flow. A null
                    // line means the body has ended and stops the loop.
                    val line = withTimeout(tokenTimeoutMs) {
                        // Caps one line at 16 * 1024 * 1024 = 16,777,216 bytes.
                        channel.readUTF8Line(MAX_LINE_SIZE_BYTES)
                    } ?: break
                    // Blank lines carry no token and are skipped.
                    if (line.isNotBlank()) emitParsedToken(line)
                }
            }
        }
            .onCompletion { cause ->
                if (cause != null) {
                    // The log is only a side effect. The cause still reaches the collector, and
                    // cancellation also arrives here as a non-null cause.
                    Logger.w(TAG, "Predict stream ended with error: ${cause.message}")
                }
            }
    }

    /**
     * Undecodable lines are dropped and the stream continues, so a collector can receive fewer
     * tokens than lines sent.
     */
    private suspend fun FlowCollector<EngineToken>.emitParsedToken(line: String) {
        // Malformed/partial JSON lines are skipped rather than aborting the stream.
        val token = try {
            json.decodeFromString<EngineToken>(line)
        } catch (_: Exception) {
            null
        }
        if (token != null) emit(token)
    }

    /**
     * buildJsonObject escapes modelId, so quotes in it cannot break the body.
     */
    private fun modelIdBody(modelId: String): String =
        json.encodeToString(JsonObject.serializer(), buildJsonObject { put("model_id", modelId) })

    fun close() {
        // Once the scope is cancelled it cannot be reused, so startHealthChecker after close runs
        // no probes.
        stopHealthChecker()
        healthScope.cancel()
        if (httpClient.attributes.contains(OWNED_CLIENT_KEY)) httpClient.close()
    }

    companion object {
        private const val TAG = "EngineClient"
        private const val HEALTH_TIMEOUT_MS = 5_000L
        private const val PREDICT_TIMEOUT_MS = 60_000L
        private const val SINGLE_LINE_READ_TIMEOUT_MS = 60_000L
        private const val MODEL_OP_TIMEOUT_MS = 5_000L
        private const val HEALTH_CHECK_INTERVAL_MS = 10_000L
        private const val HEALTH_RETRY_COUNT = 2
        private const val HEALTH_RETRY_DELAY_MS = 500L
        private const val HEALTH_FAILURE_THRESHOLD = 3
        private const val MAX_LINE_SIZE_BYTES = 16 * 1024 * 1024
        private const val STREAM_CHANNEL_CAPACITY = 256
        private val OWNED_CLIENT_KEY = AttributeKey<Boolean>("EngineClientOwned")

        /**
         * Per-request timeout blocks only take effect with HttpTimeout installed.
         */
        private fun defaultHttpClient(): HttpClient = HttpClient {
            // Per-request timeouts are set via `timeout {}` on each call.
            install(HttpTimeout)
            // Install certificate pinning.
            installCertPinning()
        }.also { it.attributes.put(OWNED_CLIENT_KEY, true) }
    }
}
