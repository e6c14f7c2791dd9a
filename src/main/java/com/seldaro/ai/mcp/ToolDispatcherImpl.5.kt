package com.seldaro.ai.mcp

import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.newPendingEdit
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolHost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/**
 * Implementation of [ToolDispatcher].
 */
class ToolDispatcherImpl(
    private val wikiCommands: WikiCommands? = null,
    private val codeExecutor: CodeExecutor,
    private val registry: StorageRegistry,
    private val l1Memory: L1MemoryProvider,
    private val skillAutoLoader: SkillDescriptorProvider,
    private val mcpManager: McpManager,
    private val approvalStore: ToolApprovalStore,
    private val fileUploadRepo: FileUploadRepository? = null,
    private val aiRepo: AiRepository? = null,
    private val googleTools: GoogleWorkspaceTools? = null,
    private val microsoft365Tools: Microsoft365Tools? = null,
    private val appleMailTools: AppleMailTools? = null,
    private val imageGenRepo: ImageGenerationRepository? = null,
    private val visualSkillsRepo: VisualSkillsRepository? = null,
    private val editStagingDecision: StagingDecision = StagingDecision { false },
    private val pendingEditsStore: PendingEditsStore? = null,
    endpointPublisher: ReverseCallEndpointPublisher = NoopReverseCallEndpointPublisher,
    toolRegistry: ServerToolRegistry? = null,
    private val contextStores: ContextStoreRegistry = ContextStoreRegistry.STANDALONE,
    private val callerContextKey: () -> ContextStoreKey = { ContextStoreKey(ContextStoreKey.STANDALONE) },
) : ToolDispatcher, PackToolHost {

    /**
     * Tools registered by packs via [PackToolHost.registerPackTools], keyed by pack id.
     */
    private val packTools = MutableStateFlow<Map<String, List<MaterializedPackTool>>>(emptyMap())

    // update retries atomically under concurrent calls; registering an existing packId replaces
    // its whole tool list.
    override fun registerPackTools(packId: String, tools: List<MaterializedPackTool>) = packTools.update { it + (packId to tools) }
    // Removing a packId that was never registered leaves the map unchanged.
    override fun unregisterPackTools(packId: String) = packTools.update { it - packId }
    private suspend fun dispatchPackTool(name: String, arguments: JsonObject?): ToolCallResult? {
        // Pack tools are searched in registration order, so when two packs expose the same name
        // the one registered first wins; returns null when no pack has this tool.
        val tool = packTools.value.values.flatten().firstOrNull { it.name == name } ?: return null
        // A missing argument object is passed as an empty one, so pack tools never receive null.
        val output = tool.execute(arguments ?: JsonObject(emptyMap()))
        // Failure is inferred only from an "Error:" prefix on the output; any other text counts as
        // success.
        return ToolCallResult(content = listOf(ToolContent(text = output)), isError = output.startsWith("Error:"))
    }

    /**
     * Interceptor that stages file writes as pending edits for the Refactor Preview, or `null` when
     * there is no [PendingEditsStore]. Reads return the newest pending content staged for a path.
     */
    private fun mcpStagingInterceptor(): EditStagingInterceptor? {
        val store = pendingEditsStore ?: return null
        return object : EditStagingInterceptor {
            override fun isStagingEnabled(): Boolean = stagingEnabledProvider()
            override suspend fun stage(filePath: String, originalContent: String, newContent: String, rationale: String): String {
                val edit = newPendingEdit(filePath = filePath, originalContent = originalContent, newContent = newContent, rationale = rationale)
                store.stage(edit)
                // Only the first 8 characters of the edit id are shown.
                return "Staged edit to $filePath — see Refactor Preview to apply or revert. (id=${edit.id.take(8)})"
            }
            /**
             * Only Pending edits count, so applied or reverted ones are ignored; the newest by
             * createdAtMs wins, and null means nothing is staged for this path.
             */
            override suspend fun readStaged(filePath: String): String? =
                store.edits.value
                    .filter { it.status == PendingEdit.Status.Pending && it.filePath == filePath }
                    .maxByOrNull { it.createdAtMs }
                    ?.newContent
        }
    }

    /**
     * The ContextStore for the current caller, resolved via [callerContextKey] on every call.
     */
    internal fun getContextStore(): ContextStore = contextStores.storeFor(callerContextKey())

    /** Exposes this dispatcher's tools through the [ToolRegistry] interface. */
    private inner class McpDispatcherToolRegistryAdapter : ToolRegistry {
        override fun toolDefinitions() = listTools().map { ToolDefinition(it.name, it.description, it.inputSchema) }
        // Only tools classified as readOnly skip approval; an unknown tool name or a missing
        // classification requires approval.
        override fun requiresApproval(toolName: String) = listTools().find { it.name == toolName }?.classification?.let { it != ToolClassification.readOnly } ?: true
        override suspend fun execute(name: String, arguments: JsonObject?): String {
            val result = dispatchTool(name, arguments)
            // Multiple content parts are joined one per line.
            val text = result.content.joinToString("\n") { it.text }
            // Failed results that don't already start with "Error:" or "Blocked by" get an "Error: " prefix.
            return if (result.isError && !text.startsWith("Error:") && !text.startsWith("Blocked by")) "Error: $text" else text
        }
    }
}
