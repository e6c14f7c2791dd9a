package com.seldaro.ai.mcp

import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.ExecutionServices
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.buildToolRegistry
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Dispatches MCP tool calls through a per-surface registry and also exposes installed pack tools
 * as MCP tools.
 */
class ToolDispatcherImpl(
    private val fileSystem: FileSystem,
    private val packTools: MutableStateFlow<Map<String, List<MaterializedPackTool>>>,
    private val catalogLeaves: MutableStateFlow<Map<ToolSurfaceId, ToolRegistry>>,
    private val hookRegistry: HookRegistry,
    private val audit: ToolAuditSink,
    private val selfVerifier: SelfVerifier,
    private val catalogProvider: () -> ToolCatalog?,
    private val agentExecutionEnabled: () -> Boolean,
    private val callerIdentity: McpCallerIdentity? = null,
    private val metrics: McpMetrics? = null,
) : ToolDispatcher, PackToolHost {

    /**
     * Flattens the tools of every pack into one list, so a name shared by two packs appears twice.
     */
    private fun packMcpTools(): List<McpTool> =
        packTools.value.values.flatten().map { t ->
            McpTool(
                name = t.name,
                description = t.spec.description,
                inputSchema = t.toToolDefinition().parameters,
                classification = packToolClassification(t.spec.readOnly, t.spec.method),
            )
        }

    /** readOnly → readOnly; else maps the HTTP method. */
    private fun packToolClassification(readOnly: Boolean, method: String): ToolClassification =
        when {
            readOnly -> ToolClassification.readOnly
            // Matching ignores case. Any other method without readOnly is treated as destructive,
            // including "GET" or "POST".
            method.uppercase() in listOf("PUT", "PATCH", "DELETE") -> ToolClassification.idempotent
            else -> ToolClassification.destructive
        }

    override suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult {
        val start = kotlin.time.Clock.System.now().toEpochMilliseconds()
        // Null arguments are passed on as an empty JSON object.
        val args = arguments ?: JsonObject(emptyMap())
        val invocationPrincipal = currentPrincipal()
        // Surface comes from the coroutine principal, then the caller identity, then defaults to
        // MCP_HTTP.
        val invocationSurface = invocationPrincipal?.surface
            ?: callerIdentity?.surface
            ?: ToolSurfaceId.MCP_HTTP
        // Without a principal in the coroutine context, use the caller identity's, else an anonymous one.
        val effectivePrincipal = invocationPrincipal
            ?: callerIdentity?.principal
            ?: Principal.anonymous(invocationSurface)
        val services = ExecutionServices(
            hookRegistry = hookRegistry,
            selfVerifier = selfVerifier,
            fileSystem = fileSystem,
            stagingReader = { path -> mcpStagingInterceptor()?.readStaged(path) },
            auditSink = audit,
            isAgentExecutionEnabled = agentExecutionEnabled,
        )
        val ctx = ExecutionContext(
            surface = invocationSurface,
            principal = effectivePrincipal,
            null,
            services = services,
        )
        val text = try {
            val registry = buildToolRegistry(leafFor(invocationSurface), ctx)
            registry.execute(name, args)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a tool
            // error.
            throw e
        } catch (e: Exception) {
            Logger.e("ToolDispatcher", "Tool '$name' threw", e)
            "Error: ${e.message ?: "Unknown error"}"
        }
        // Errors are recognised only by text prefix, so returned strings with these prefixes count
        // as failures too.
        val isError = text.startsWith("Error:") || text.startsWith("Blocked by")
        // Includes the time spent building the registry, not just execution.
        val elapsed = kotlin.time.Clock.System.now().toEpochMilliseconds() - start
        metrics?.recordToolCall(
            name = name,
            durationMs = elapsed,
            success = !isError,
            error = if (isError) text else null,
            resultSnippet = text,
        )
        return ToolCallResult(
            content = listOf(ToolContent(text = text)),
            isError = isError,
        )
    }

    /**
     * An MCP-shaped [ToolRegistry] view of this dispatcher.
     */
    internal fun toolRegistryView(): ToolRegistry = McpDispatcherToolRegistryAdapter()

    /**
     * Returns a cached or newly-built per-surface [ToolRegistry] leaf for [surface],
     * or the dispatcher's own view when no catalog is available.
     * Note: [ExecutionServices] are NOT snapshotted here — they are passed to
     * [buildToolRegistry] by the caller AFTER the leaf is retrieved.
     */
    private fun leafFor(surface: ToolSurfaceId): ToolRegistry {
        val cached = catalogLeaves.value[surface]
        if (cached != null) return cached
        // Without a catalog the adapter is returned uncached, so the catalog is asked again on the
        // next call.
        val catalog = catalogProvider() ?: return McpDispatcherToolRegistryAdapter()
        val leaf = CatalogToolRegistry(catalog, surface, currentPlatformId())
        // Leaves are cached per surface, so later calls on the same surface reuse this one.
        catalogLeaves.value = catalogLeaves.value + (surface to leaf)
        return leaf
    }

}
