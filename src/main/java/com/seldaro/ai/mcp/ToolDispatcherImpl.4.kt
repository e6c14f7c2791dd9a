package com.seldaro.ai.mcp

import com.seldaro.ai.agent.AgentTool
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.platform.FileSystem
import kotlinx.serialization.json.JsonObject

/**
 * Serves both the tool dispatcher and the pack tool host roles. When fileSystem is null, edit_file
 * and write_file always return an error result.
 */
class ToolDispatcherImpl(
    internal val repository: AppDataRepository,
    private val fileSystem: FileSystem? = null,
) : ToolDispatcher, PackToolHost {

    /**
     * Routes a tool call by name to its handler. Names that match no built-in tool
     * fall through to the pack tools; if none of those handles it either, an
     * "Unknown tool" error result is returned.
     */
    internal suspend fun dispatchTool(name: String, arguments: JsonObject?): ToolCallResult =
        when (name) {
            "seldaro_context" -> handleSeldaroContext(arguments)
            "list_files" -> handleListFiles(arguments)
            "search_code" -> handleSearchCode(arguments)
            "semantic_search" -> handleSemanticSearch(arguments)
            "get_symbol_usages" -> handleGetSymbolUsages(arguments)
            "format_file" -> handleFormatFile(arguments)
            "analyze_inheritance" -> handleAnalyzeInheritance(arguments)
            "get_project_overview" -> handleGetProjectOverview()
            "git_history" -> handleGitHistory(arguments)
            "git_blame" -> handleGitBlame(arguments)
            "run_tests" -> handleRunTests(arguments)
            "find_references" -> handleFindReferences(arguments)
            "get_file_structure" -> handleGetFileStructure(arguments)
            "get_imports" -> handleGetImports(arguments)
            "get_call_graph" -> handleGetCallGraph(arguments)
            "get_dependency_graph" -> handleGetDependencyGraph(arguments)
            "analyze_impact" -> handleAnalyzeImpact(arguments)
            "find_complex_files" -> handleFindComplexFiles(arguments)
            "find_dead_code" -> handleFindDeadCode(arguments)
            "get_metrics" -> handleGetMetrics(arguments)
            "get_all_metrics" -> handleGetAllMetrics(arguments)
            "analyze_dependencies" -> handleAnalyzeDependencies(arguments)
            "get_session_summary" -> handleGetSessionSummary()
            "store_context" -> handleStoreContext(arguments)
            "get_context" -> handleGetContext(arguments)
            "search_context" -> handleSearchContext(arguments)
            "update_context" -> handleUpdateContext(arguments)
            "handoff_mint" -> handleHandoffMint(arguments)
            "handoff_claim" -> handleHandoffClaim(arguments)
            "get_file" -> handleGetFile(arguments)
            "edit_file" -> {
                // This `return` exits dispatchTool itself, so a missing file system yields an
                // error result without creating the tool.
                val fs = fileSystem
                    ?: return errorResult("Error: file system not available on this platform")
                // A fresh tool is built on every call. The project paths come from a lambda, so
                // the repository is read only when the tool asks for them, not here.
                val edit = AgentTool.EditFile(
                    fileSystem = fs,
                    projectPathsProvider = { repository.fetchAllDirectories().map { it.path } },
                    stagingInterceptor = mcpStagingInterceptor(),
                )
                // Null arguments become an empty object, so the tool reports missing fields
                // instead of receiving null.
                val result = edit.execute(arguments ?: JsonObject(emptyMap()))
                // The tool signals failure only by an "Error:" prefix in its text. Any other text
                // is returned as a successful result.
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "write_file" -> {
                val fs = fileSystem
                    ?: return errorResult("Error: file system not available on this platform")
                val write = AgentTool.WriteFile(
                    fileSystem = fs,
                    projectPathsProvider = { repository.fetchAllDirectories().map { it.path } },
                    stagingInterceptor = mcpStagingInterceptor(),
                )
                val result = write.execute(arguments ?: JsonObject(emptyMap()))
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "create_entity" -> handleCreateEntity(arguments)
            "relate_entities" -> handleRelateEntities(arguments)
            "recall_conversation" -> handleRecallConversation(arguments)
            "kg_record_decision" -> handleKgRecordDecision(arguments)
            "recall_decisions_for_file" -> handleRecallDecisionsForFile(arguments)
            "search_symbols" -> handleSearchSymbols(arguments)
            "get_symbol_context" -> handleGetSymbolContext(arguments)
            "search_definitions" -> handleSearchDefinitions(arguments)
            "get_chunk" -> handleGetChunk(arguments)
            "page_fetch" -> handlePageFetch(arguments)
            "web_search" -> handleWebSearch(arguments)
            "task_plan" -> handleTaskPlan(arguments)
            "task" -> handleTask(arguments)
            else -> {
                // Built-in names are matched first, so a pack tool sharing a built-in name is
                // never reached.
                val packResult = dispatchPackTool(name, arguments)
                // A null result means no pack claimed this name.
                if (packResult != null) packResult
                else ToolCallResult(
                    content = listOf(ToolContent(text = "Unknown tool: $name")),
                    isError = true
                )
            }
        }
}
