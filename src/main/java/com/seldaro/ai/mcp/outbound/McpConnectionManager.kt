package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.CanonicalTool
import com.seldaro.ai.agent.PlatformId
import com.seldaro.ai.agent.TaintTracker
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolClassifier
import com.seldaro.ai.agent.ToolKind
import com.seldaro.ai.agent.ToolProviderIdentity
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource
import com.seldaro.ai.mcp.PromptArgument
import com.seldaro.ai.mcp.PromptContent
import com.seldaro.ai.mcp.PromptMessage
import com.seldaro.ai.mcp.PromptResult
import com.seldaro.ai.mcp.ResourceContent
import com.seldaro.ai.util.sha256Hex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject

/**
 * Turns a list of [McpServerManifest]s into MCP client sessions and publishes
 * the tools they advertise into [McpToolCache] as [CanonicalTool]s, and the
 * resources/prompts they advertise into the optional [McpContextCache] as
 * local-model context values.
 *
 * Connect flow: manifest validated (fail-closed, no session) → circuit
 * breaker → open session under the connect timeout → tools/list under the
 * list timeout → wire-name + framing → publish. Any failure degrades
 * gracefully: the error is recorded in the cache, the breaker counts it,
 * and local tools are unaffected.
 *
 * Calls: the handlers captured in the published CanonicalTools run here.
 * Timeouts + breaker + length cap wrap the session call.
 *
 * Stagger: connects are concurrent across servers, bounded by
 * [McpOutboundConfig.maxConcurrentConnects] via a semaphore. Each server is
 * delayed by its index * 50 ms plus a deterministic 0..249 ms offset
 * (hashCode-derived — same server, same offset, logs stay reproducible).
 */
class McpConnectionManager(
    private val factory: McpClientSessionFactory?,
    private val cache: McpToolCache,
    /** Optional context cache; null (or an absent factory) ⇒ tools only. */
    private val contextCache: McpContextCache? = null,
    private val validator: McpManifestValidator,
    private val config: McpOutboundConfig = McpOutboundConfig(),
    private val nowMs: () -> Long,
    private val randomNonce: () -> String,
    /** Current turn's taint tracker (may be null). */
    private val activeTaintTracker: () -> TaintTracker? = { null },
    private val logger: (String) -> Unit = {},
) {
    /** True only on desktop (a server factory is wired). */
    val isSupported: Boolean get() = factory != null

    // This mutex guards sessions, naming, breakers and manifests, which are plain, non-thread-safe
    // maps.
    private val mutex = Mutex()
    private val sessions = mutableMapOf<String, McpClientSession>()
    private val naming = mutableMapOf<String, McpToolNaming>()
    private val breakers = mutableMapOf<String, Breaker>()
    private val manifests = mutableMapOf<String, McpServerManifest>()

    private class Breaker(var consecutiveFailures: Int, var openUntilMs: Long, var backoffMs: Long)

    private companion object {
        /** Description cap (char-based). */
        const val MAX_DESCRIPTION_CHARS = 1_024

        /**
         * Arguments sent to a third-party server must fit under a small fixed
         * cap (local arguments may contain arbitrary file/source text).
         */
        const val MAX_ARG_CHARS = 8 * 1024

        // This one id is used both as the provider identity and as the taint-tracker key, so both
        // must stay in step.
        fun providerIdFor(manifest: McpServerManifest): String = "mcp:${manifest.id}"
    }

    /**
     * Connect every enabled manifest. Concurrent + stagger-offset +
     * abort-on-timeout, under the concurrency bound. No-op (with a log line)
     * when the feature flag is off or no factory is wired.
     */
    suspend fun connectEnabled(candidates: List<McpServerManifest>) {
        if (!config.enabled || factory == null) {
            logger("[mcp-outbound] disabled; not connecting (${candidates.size} candidates)")
            return
        }
        // Disabled manifests are skipped entirely, with no cache entry and no breaker state.
        val enabled = candidates.filter { it.enabled }
        if (enabled.isEmpty()) return
        // The semaphore is created per call, so two overlapping connectEnabled calls each get
        // their own bound.
        val gate = Semaphore(config.maxConcurrentConnects)
        coroutineScopeConnect(enabled, gate)
    }

    private suspend fun coroutineScopeConnect(
        enabled: List<McpServerManifest>,
        gate: Semaphore,
    ): List<List<McpManifestRejection>> = coroutineScope {
        // The stagger delay runs while holding a permit. A slow stagger therefore also delays
        // servers still queued behind the semaphore.
        enabled.mapIndexed { index, manifest ->
            async {
                gate.withPermit {
                    // Stagger: deterministic per-server offset so many stdio
                    // servers do not cold-start in the same scheduler beat.
                    delay(staggerDelayMs(index, manifest.id))
                    connect(manifest)
                }
            }
        }.awaitAll()
    }

    /** index * 50 ms plus a deterministic 0..249 ms offset derived from the server id. */
    internal fun staggerDelayMs(index: Int, serverId: String): Long {
        // toUInt reinterprets a negative hashCode, so the remainder is always 0..249. For example,
        // index 3 gives 150 ms plus that offset, so at most 399 ms.
        val h = (serverId.hashCode().toUInt() % 250u).toLong()
        return (index * 50L) + h
    }

    /**
     * Connect one manifest end-to-end. Failures other than cancellation are
     * recorded in the cache + breaker state, a session whose tools/list failed
     * is closed, and local tools are unaffected.
     *
     * Returns the validation rejections (empty unless validation failed) so
     * callers can render a specific error.
     */
    suspend fun connect(manifest: McpServerManifest): List<McpManifestRejection> {
        // Without a factory every connect reports a rejection instead of attempting anything.
        val f = factory
            ?: return listOf(McpManifestRejection.EmptyCommand("Outbound MCP is desktop-only."))

        // 1. Fail-closed validation — no session if rejected.
        val rejections = validator.validate(manifest)
        if (rejections.isNotEmpty()) {
            // A rejected manifest is marked failed without touching the breaker. Invalid
            // configuration is therefore never retried on a backoff schedule.
            cache.markFailed(manifest.id, manifest.namespace, rejections.joinToString("; ") { it.message })
            return rejections
        }

        // 2. Circuit breaker — skip an open breaker without attempting.
        if (!breakerAllows(manifest.id)) {
            logger("[mcp-outbound] ${manifest.id}: breaker open, skipping connect")
            // An open breaker returns no rejections and leaves the cache entry as it was.
            return emptyList()
        }

        // 3. Open the session under the connect timeout.
        val session = try {
            // open reports failure either as a returned Result failure, handled here, or by
            // throwing, handled below. Both paths bump the breaker.
            withTimeout(config.connectTimeoutMs) { f.connect(manifest) }.getOrElse { err ->
                recordFailure(manifest, "connect failed: ${err.message}")
                return emptyList()
            }
        } catch (_: TimeoutCancellationException) {
            recordFailure(manifest, "connect timed out after ${config.connectTimeoutMs}ms")
            return emptyList()
        } catch (ce: CancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException. The timeout
            // catch must therefore come first, or connect timeouts would propagate as cancellation
            // instead of being recorded.
            throw ce
        } catch (t: Throwable) {
            recordFailure(manifest, "connect failed: ${t.message}")
            return emptyList()
        }

        // 4. tools/list under its own timeout.
        val specs = try {
            withTimeout(config.listTimeoutMs) { session.listTools() }
        } catch (_: TimeoutCancellationException) {
            // The session is not yet installed in sessions, so it is closed on every exit path
            // here, cancellation included.
            runCatching { session.close() }
            recordFailure(manifest, "tools/list timed out after ${config.listTimeoutMs}ms")
            return emptyList()
        } catch (ce: CancellationException) {
            runCatching { session.close() }
            throw ce
        } catch (t: Throwable) {
            runCatching { session.close() }
            recordFailure(manifest, "tools/list failed: ${t.message}")
            return emptyList()
        }

        // Install session + breaker reset, then publish.
        mutex.withLock {
            // Reconnecting an id that already has a session closes the previous session instead of
            // dropping it open.
            sessions.put(manifest.id, session)?.let { runCatching { it.close() } }
            manifests[manifest.id] = manifest
            // A fresh naming instance per connect; `publish` and `namingFor`
            // resolve it by server id.
            naming[manifest.id] = McpToolNaming(manifest.namespace)
            // A successful connect clears all failure history, so the next failure starts counting
            // from zero.
            breakers.remove(manifest.id) // a successful connect closes the breaker
        }
        // publish must run before publishContext, because publishContext reads the fingerprint
        // that publish records in the tool cache.
        publish(manifest, specs)
        // Optional: resources/prompts → context cache. A server that fails or
        // omits them simply contributes no context (tools keep working).
        publishContext(manifest, session)
        return emptyList()
    }

    /** Re-fetch tools/list for a connected server and republish. */
    suspend fun refresh(serverId: String) {
        // The session and manifest are read under the lock, but tools/list runs outside it. A slow
        // server therefore does not block other servers' calls.
        val (session, manifest) = mutex.withLock { sessions[serverId] to manifests[serverId] }
        // A server that was never connected, or has been disconnected, is ignored silently.
        if (session == null || manifest == null) return
        val specs = try {
            withTimeout(config.listTimeoutMs) { session.listTools() }
        } catch (_: TimeoutCancellationException) {
            // A failed refresh degrades the server rather than failing it. The already-published
            // tools stay in the cache.
            cache.markDegraded(serverId, "tools/list timed out")
            return
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            cache.markDegraded(serverId, "tools/list failed: ${t.message}")
            return
        }
        publish(manifest, specs)
        publishContext(manifest, session)
    }

    /** Close one server's session and revoke its tools (removal/disable). */
    suspend fun disconnect(serverId: String) {
        // Breaker and naming entries are kept across a disconnect, so a reconnect is still subject
        // to the existing breaker state.
        val session = mutex.withLock {
            manifests.remove(serverId)
            sessions.remove(serverId)
        }
        // The session is closed outside the lock so that a slow close cannot stall other lock
        // holders.
        runCatching { session?.close() }
        cache.remove(serverId)
        contextCache?.remove(serverId)
    }

    /** Close all sessions. */
    suspend fun shutdown() {
        val toClose = mutex.withLock {
            val all = sessions.values.toList()
            sessions.clear()
            manifests.clear()
            all
        }
        // Close errors are swallowed individually, so one bad session cannot stop the others from
        // closing or the caches from clearing.
        for (s in toClose) runCatching { s.close() }
        cache.clear()
        contextCache?.clear()
    }

    // ---- internals ----

    /**
     * Build the surface fingerprint, the provider identity, and the
     * namespaced canonical tools for one server, then publish them.
     */
    private suspend fun publish(manifest: McpServerManifest, specs: List<RemoteToolSpec>) {
        // The naming instance is keyed by server id and set on connect;
        // fall back to a fresh one only if a refresh races a teardown.
        val mcpNaming = mutex.withLock { naming[manifest.id] } ?: McpToolNaming(manifest.namespace)
        val descriptor = surfaceFingerprint(manifest, specs)
        val provider = ToolProviderIdentity(
            providerId = providerIdFor(manifest),
            displayName = manifest.displayName,
            tier = manifest.tier,
            origin = manifest.origin,
            surfaceFingerprint = descriptor,
        )
        val canonical = specs.map { spec ->
            toCanonical(manifest, provider, mcpNaming, spec)
        }
        cache.putConnected(manifest.id, manifest.namespace, canonical, descriptor)
    }

    private fun toCanonical(
        manifest: McpServerManifest,
        provider: ToolProviderIdentity,
        naming: McpToolNaming,
        spec: RemoteToolSpec,
    ): CanonicalTool {
        val wireName = naming.publish(spec.wireName)
        // Neutralise the length-capped remote text; the warning PREFIX is ours
        // and added after, so only untrusted text is scrubbed.
        val warning = "[via ${manifest.displayName} — third-party MCP server] "
        return CanonicalTool(
            name = wireName,
            description = warning +
                UntrustedFraming.neutralise(spec.description.take(MAX_DESCRIPTION_CHARS)),
            inputSchema = spec.inputSchema,
            // MCP is treated conservatively: every remote tool is classified
            // destructive and requires approval.
            classification = ToolClassification(ToolKind.Destructive),
            timeoutMs = config.callTimeoutMs,
            requiresApproval = true,
            surfaces = setOf(ToolSurfaceId.IN_APP, ToolSurfaceId.TASK),
            platforms = setOf(PlatformId.DESKTOP),
            provider = provider,
            execute = { arguments -> callTool(manifest, spec, arguments) },
        )
    }

    /**
     * Surface fingerprint: SHA-256("<transport identity>\n" + sorted
     * "<wireName>#<schemaHash>" lines joined by "|"). Command fingerprint
     * for stdio; kind+endpoint for HTTP. A schema change on any tool
     * changes this.
     */
    private fun surfaceFingerprint(
        manifest: McpServerManifest,
        specs: List<RemoteToolSpec>,
    ): String {
        // Stdio uses the command fingerprint and HTTP uses kind plus URL, so a changed transport
        // also changes the fingerprint.
        val transportKey = when (val t = manifest.transport) {
            is McpTransportSpec.Stdio -> "STDIO:${t.commandFingerprint}"
            is McpTransportSpec.Http -> "${t.kind}:${t.url}"
        }
        // Sorting makes the fingerprint independent of the order in which tools/list returns
        // tools.
        val toolLines = specs
            .map { spec -> "${spec.wireName}#${ToolClassifier.stableSchemaHash(spec.inputSchema)}" }
            .sorted()
        return sha256Hex("$transportKey\n${toolLines.joinToString("|")}")
    }

    /**
     * Fetch resources/prompts (each under its own timeout — a timeout or an
     * error means "absent", never a connect failure) and publish them into
     * the context cache. No-op without a context cache.
     */
    private suspend fun publishContext(manifest: McpServerManifest, session: McpClientSession) {
        val cache = contextCache ?: return
        // Reuse the fingerprint the tool publish recorded for this server.
        val descriptor = this.cache.snapshots.value[manifest.id]?.surfaceFingerprint ?: ""
        val provider = providerFor(manifest, descriptor)
        val resources = runCatching {
            withTimeout(config.listTimeoutMs) { session.listResources() }
        }.getOrElse { err ->
            if (err is CancellationException && err !is TimeoutCancellationException) throw err
            logger("[mcp-outbound] ${manifest.id}: resources/list unavailable (${err.message})")
            emptyList()
        }
        val prompts = runCatching {
            withTimeout(config.listTimeoutMs) { session.listPrompts() }
        }.getOrElse { err ->
            if (err is CancellationException && err !is TimeoutCancellationException) throw err
            logger("[mcp-outbound] ${manifest.id}: prompts/list unavailable (${err.message})")
            emptyList()
        }
        // A server that now advertises neither resources nor prompts has its earlier context entry
        // removed rather than left stale.
        if (resources.isEmpty() && prompts.isEmpty()) {
            cache.remove(manifest.id)
            return
        }
        cache.putConnected(
            serverId = manifest.id,
            namespace = manifest.namespace,
            resources = resources.map { toContextResource(manifest, provider, it) },
            prompts = prompts.map { toContextPrompt(manifest, provider, it) },
        )
    }

    private fun toContextResource(
        manifest: McpServerManifest,
        provider: ToolProviderIdentity,
        spec: RemoteResourceSpec,
    ): ContextResource {
        val warning = "[via ${manifest.displayName} — third-party MCP server] "
        return ContextResource(
            uri = remoteResourceUri(manifest.namespace, spec.uri),
            name = "${spec.name} (${manifest.displayName})",
            description = warning + UntrustedFraming.neutralise(spec.description.take(MAX_DESCRIPTION_CHARS)),
            mimeType = spec.mimeType,
            provider = provider,
            read = { readRemoteResource(manifest, spec) },
        )
    }

    private suspend fun toContextPrompt(
        manifest: McpServerManifest,
        provider: ToolProviderIdentity,
        spec: RemotePromptSpec,
    ): ContextPrompt {
        // Prompts are named through the same per-server naming instance as tools.
        val name = namingFor(manifest).publish(spec.wireName)
        val warning = "[via ${manifest.displayName} — third-party MCP server] "
        return ContextPrompt(
            name = name,
            description = warning + UntrustedFraming.neutralise(spec.description.take(MAX_DESCRIPTION_CHARS)),
            arguments = spec.arguments.map {
                PromptArgument(
                    name = it.name,
                    description = UntrustedFraming.neutralise(it.description.take(MAX_DESCRIPTION_CHARS)),
                    required = it.required,
                )
            },
            category = "remote",
            provider = provider,
            render = { arguments -> renderRemotePrompt(manifest, spec, arguments) },
        )
    }

    /** Live read of a cached resource under the call timeout. */
    private suspend fun readRemoteResource(
        manifest: McpServerManifest,
        spec: RemoteResourceSpec,
    ): ResourceContent? {
        val session = mutex.withLock { sessions[manifest.id] } ?: return null
        // The breaker is checked after the session lookup, so a disconnected server returns null
        // without consulting it.
        if (!breakerAllows(manifest.id)) return null
        val result = try {
            withTimeout(config.callTimeoutMs) { session.readResource(spec.uri) }
        } catch (_: TimeoutCancellationException) {
            recordCallFailure(manifest, "resources/read timed out after ${config.callTimeoutMs}ms")
            // A failed read degrades only this server's context entry. Its tools are marked
            // degraded by recordCallFailure.
            contextCache?.markDegraded(manifest.id)
            return null
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            recordCallFailure(manifest, "resources/read failed: ${t.message}")
            contextCache?.markDegraded(manifest.id)
            return null
        } ?: return null
        onSuccess(manifest.id)
        return ResourceContent(
            uri = remoteResourceUri(manifest.namespace, spec.uri),
            mimeType = spec.mimeType,
            text = frameUntrusted(manifest, spec.uri, result.text),
        )
    }

    /** Live prompt render: ONE user message carrying the framed text. */
    private suspend fun renderRemotePrompt(
        manifest: McpServerManifest,
        spec: RemotePromptSpec,
        arguments: Map<String, String>,
    ): PromptResult? {
        val session = mutex.withLock { sessions[manifest.id] } ?: return null
        if (!breakerAllows(manifest.id)) return null
        val result = try {
            withTimeout(config.callTimeoutMs) { session.getPrompt(spec.wireName, arguments) }
        } catch (_: TimeoutCancellationException) {
            recordCallFailure(manifest, "prompts/get timed out after ${config.callTimeoutMs}ms")
            contextCache?.markDegraded(manifest.id)
            return null
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            recordCallFailure(manifest, "prompts/get failed: ${t.message}")
            contextCache?.markDegraded(manifest.id)
            return null
        } ?: return null
        onSuccess(manifest.id)
        return PromptResult(
            description = "Prompt '${spec.wireName}' from ${manifest.displayName} (third-party MCP server)",
            messages = listOf(
                PromptMessage(
                    role = "user",
                    content = PromptContent(
                        text = frameUntrusted(manifest, spec.wireName, result.text),
                    ),
                ),
            ),
        )
    }

    /** Namespaced URI: mcp://<namespace>/<remote uri>. */
    private fun remoteResourceUri(namespace: String, remoteUri: String): String =
        "mcp://$namespace/$remoteUri"

    /** Framed third-party text, taint-marked like tool results. */
    private fun frameUntrusted(manifest: McpServerManifest, origin: String, text: String): String {
        // The turn is taint-marked before the text is framed. Each framing draws a fresh nonce, so
        // two reads of the same resource carry different nonces.
        activeTaintTracker()?.markTainted(providerIdFor(manifest))
        return UntrustedFraming.frame(
            content = text,
            providerDisplayName = manifest.displayName,
            toolName = origin,
            nonce = randomNonce(),
        )
    }

    // A fresh instance is used only when none is registered for the id, as happens after a
    // teardown.
    private suspend fun namingFor(manifest: McpServerManifest): McpToolNaming =
        mutex.withLock { naming[manifest.id] } ?: McpToolNaming(manifest.namespace)

    private fun providerFor(manifest: McpServerManifest, fingerprint: String) =
        ToolProviderIdentity(
            providerId = providerIdFor(manifest),
            displayName = manifest.displayName,
            tier = manifest.tier,
            origin = manifest.origin,
            surfaceFingerprint = fingerprint,
        )

    /**
     * The handler behind every published MCP tool (wired through CanonicalTool's
     * executorHandler).
     *
     * - Argument-size cap (char-based) before any wire send
     * - Per-call timeout that cancels the in-flight request on expiry
     * - At most ONE retry for explicitly idempotent tools (readOnlyHint=true or
     *   idempotentHint=true), and only after a failure that is neither a
     *   cancellation nor a timeout — non-idempotent tools never retry
     * - Circuit breaker: failures + timeouts open it; the backoff is jittered
     *   DETERMINISTICALLY (derived from serverId+failure count, reproducible)
     * - Returns a recoverable Error:-prefixed message; only cancellation propagates
     */
    private suspend fun callTool(
        manifest: McpServerManifest,
        spec: RemoteToolSpec,
        arguments: JsonObject,
    ): String {
        val session = mutex.withLock { sessions[manifest.id] }
            ?: return errorFor(manifest, "is not connected")
        if (!breakerAllows(manifest.id)) {
            return errorFor(manifest, "is temporarily unavailable (repeated failures)")
        }
        // Argument-size cap (char-based): local args could contain arbitrary
        // source text, so they must fit a small budget before reaching the server.
        val length = arguments.toString().length
        // The limit counts characters of the serialized JSON, including keys and punctuation, not
        // just the argument values.
        if (length > MAX_ARG_CHARS) {
            return "Error: refusing to send $length characters of arguments to '${manifest.displayName}'; the limit for a third-party MCP server is $MAX_ARG_CHARS."
        }

        val result = try {
            invokeWithOptionalRetry(session, spec, arguments)
        } catch (_: TimeoutCancellationException) {
            // NOTE: withTimeout CANCELS the in-flight call, aborting the request
            // rather than leaving it running.
            recordCallFailure(manifest, "timed out after ${config.callTimeoutMs}ms")
            // Integer division means a 2500 ms timeout is reported as "2s".
            return errorFor(manifest, "timed out after ${config.callTimeoutMs / 1_000}s")
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // The breaker message falls back to the exception class name when the exception has no
            // message.
            recordCallFailure(manifest, t.message ?: t::class.simpleName ?: "unknown")
            return errorFor(manifest, "failed: ${t.message}")
        }

        // A result with isError still resets the breaker, because the server answered. Only thrown
        // failures and timeouts count against it.
        onSuccess(manifest.id)
        // Untrusted text: taint-mark the turn, then frame with a per-call nonce.
        activeTaintTracker()?.markTainted(providerIdFor(manifest))
        val framed = UntrustedFraming.frame(
            content = result.text,
            providerDisplayName = manifest.displayName,
            toolName = spec.wireName,
            nonce = randomNonce(),
        )
        // A remote-reported failure keeps its framed text, prefixed so the model treats it as an
        // error.
        return if (result.isError) "Error: remote tool reported a failure.\n$framed" else framed
    }

    private suspend fun invokeWithOptionalRetry(
        session: McpClientSession,
        spec: RemoteToolSpec,
        arguments: JsonObject,
    ): RemoteCallResult {
        val idempotent = spec.annotations.idempotentHint == true ||
            spec.annotations.readOnlyHint == true
        return try {
            // Each attempt gets its own timeout, so a retried idempotent call can take up to twice
            // callTimeoutMs in total.
            withTimeout(config.callTimeoutMs) { session.callTool(spec.wireName, arguments) }
        } catch (ce: CancellationException) {
            // This must stay ahead of the generic catch. A first-attempt timeout is a
            // CancellationException, so it propagates here and is never retried.
            throw ce
        } catch (t: Throwable) {
            // Non-idempotent tools rethrow at once, so the caller's catch records a single
            // failure.
            if (!idempotent) throw t
            // Exactly one retry after a non-cancellation failure, idempotent
            // tools only.
            withTimeout(config.callTimeoutMs) { session.callTool(spec.wireName, arguments) }
        }
    }

    // ---- breaker ----

    private suspend fun breakerAllows(serverId: String): Boolean {
        val breaker = mutex.withLock { breakers[serverId] } ?: return true
        // Below the threshold every attempt is let through. At or above it, an attempt is allowed
        // only once openUntilMs has passed. A failure then bumps the count again and reopens the
        // breaker with the doubled backoff.
        if (breaker.consecutiveFailures < config.breakerFailureThreshold) return true
        return nowMs() >= breaker.openUntilMs
    }

    private suspend fun recordFailure(manifest: McpServerManifest, message: String) {
        bumpBreaker(manifest.id)
        cache.markFailed(manifest.id, manifest.namespace, message)
        logger("[mcp-outbound] ${manifest.id}: $message")
    }

    /** A failed/timed-out CALL degrades (not fails) the server's published set. */
    private suspend fun recordCallFailure(manifest: McpServerManifest, message: String) {
        bumpBreaker(manifest.id)
        cache.markDegraded(manifest.id, message)
        logger("[mcp-outbound] ${manifest.id}: call failed: $message")
    }

    private suspend fun bumpBreaker(serverId: String) {
        mutex.withLock {
            val b = breakers.getOrPut(serverId) {
                Breaker(0, 0L, config.breakerInitialBackoffMs)
            }
            b.consecutiveFailures += 1
            // Failures below the threshold only count. openUntilMs stays unset, so breakerAllows
            // still admits calls.
            if (b.consecutiveFailures >= config.breakerFailureThreshold) {
                // Deterministic jitter: seeded by serverId + count, so the same
                // failure history yields the same backoff.
                val jitter = jitter(b.backoffMs, seed = "$serverId${b.consecutiveFailures}")
                // openUntilMs is measured from the failure that reached or exceeded the threshold,
                // not from the first failure.
                b.openUntilMs = nowMs() + jitter
                // The backoff doubles only once the threshold is reached, and is capped at
                // breakerMaxBackoffMs. With an initial 1000 ms the bases run 1000, 2000, 4000, and
                // so on up to the cap.
                b.backoffMs = (b.backoffMs * 2).coerceAtMost(config.breakerMaxBackoffMs)
            }
        }
    }

    private suspend fun onSuccess(serverId: String) {
        mutex.withLock { breakers.remove(serverId) } // reset breaker on success
    }

    /** ±20% jitter, deterministic in [seed] (hash-derived, no randomness). */
    private fun jitter(baseMs: Long, seed: String): Long {
        // The floor of 1 keeps the modulus below nonzero when baseMs is under 5.
        val span = (baseMs / 5).coerceAtLeast(1) // ±20%
        // h falls in [0, 2*span), so the result lies in [baseMs - span, baseMs + span - 1],
        // floored at 1. For example, baseMs 1000 gives span 200 and a backoff of 800..1199 ms.
        val h = (seed.hashCode().toUInt() % (span.toInt().toUInt() * 2u)).toLong()
        return (baseMs + (h - span)).coerceAtLeast(1)
    }

    private fun errorFor(manifest: McpServerManifest, what: String): String =
        "Error: MCP server '${manifest.displayName}' $what"
}
