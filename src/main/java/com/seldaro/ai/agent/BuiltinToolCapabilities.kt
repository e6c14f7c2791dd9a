package com.seldaro.ai.agent

object BuiltinToolCapabilities {

    /**
     * A later put replaces an earlier one for the same name, so each tool name must appear only
     * once.
     */
    private val byName: Map<String, Set<Capability>> = buildMap {

        listOf("read_file", "list_directory", "search_in_file").forEach {
            put(it, setOf(Capability.PATH_READ))
        }

        listOf(
            "search_code", "search_symbols",   "search_definitions",
            "semantic_search", "get_file",     "get_chunk",
            "get_file_structure", "get_context", "get_symbol_context",
            "get_symbol_usages",  "get_imports", "list_files",
            "get_project_overview", "find_references", "get_call_graph",
            "analyze_dependencies", "analyze_inheritance", "analyze_impact",
            "get_dependency_graph", "get_metrics", "get_all_metrics",
            "find_dead_code", "find_complex_files",
            "recall_decisions_for_file", "search_context", "get_session_summary",
            "recall_conversation", "seldaro_context", "ground_task",
        ).forEach { put(it, setOf(Capability.INDEX_READ)) }

        // Mutations to Seldaro's own learning records.
        listOf(
            "kg_record_decision", "store_context", "update_context",
            "create_entity", "relate_entities",
        ).forEach { put(it, setOf(Capability.INDEX_WRITE)) }

        // File mutation: read+write. These tools also READ the file to edit it,
        // so they carry PATH_READ as well — a grant for them covers reading.
        listOf("write_file", "edit_file", "create_file", "append_to_file").forEach {
            put(it, setOf(Capability.PATH_READ, Capability.PATH_WRITE))
        }
        put("move_file", setOf(Capability.PATH_READ, Capability.PATH_WRITE, Capability.PATH_DELETE))

        // Process execution and everything that shells out under the hood.
        put("run_command", setOf(Capability.PROCESS_EXEC))
        put("run_tests", setOf(Capability.PROCESS_EXEC))
        // `format_file` rewrites the file in place, so it carries PATH_WRITE too.
        put("format_file", setOf(Capability.PROCESS_EXEC, Capability.PATH_WRITE))
        // The git tools shell out, so PROCESS_EXEC gives them an every-call prompt even though
        // they only read.
        listOf("get_git_diff", "git_blame", "git_history").forEach {
            put(it, setOf(Capability.PROCESS_EXEC, Capability.PATH_READ))
        }

        listOf("web_search", "page_fetch").forEach { put(it, setOf(Capability.NETWORK_EGRESS)) }
        put("deep_research", setOf(Capability.NETWORK_EGRESS, Capability.INDEX_READ))

        // AGENT_SPAWN has no base rule of its own, so once granted these tools pass silently
        // unless taint or index content escalates the gate.
        put("task", setOf(Capability.AGENT_SPAWN))
        put("task_plan", setOf(Capability.AGENT_SPAWN))

        // Resource and prompt browsing only needs to read the index.
        listOf("list_resources", "read_resource", "list_prompts", "get_prompt")
            .forEach { put(it, setOf(Capability.INDEX_READ)) }

        // Handoff reads credentials and touches the index.
        put("handoff_mint", setOf(Capability.SECRET_READ, Capability.INDEX_WRITE))
        // SECRET_READ limits both handoff tools to FirstPartyBuiltin providers under rule 2.
        put("handoff_claim", setOf(Capability.SECRET_READ, Capability.INDEX_READ))
    }

    /**
     * Returns null for any name not listed here.
     */
    fun of(name: String): Set<Capability>? = byName[name]

    fun declaredNames(): Set<String> = byName.keys
}
