package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelOrigin
import com.seldaro.ai.viewmodel.WizardFormat

// Derives a model's lineage chain from the registry's parent links, and its one-line provenance
// summary.
internal object LineageChainModel {
    /**
     * The loop stops at 16 nodes, but a trailing hf: stub can still make 17.
     */
    const val MAX_DEPTH = 16   // upper bound on the chain length

    // Base → newest ordering: walk base-ward from `id`, then reverse. A re-visited id or
    // MAX_DEPTH ends the walk; an unknown id still becomes a node without a record.
    fun walk(records: List<LocalModelRecord>, id: String): List<LineageNode> {
        val byId = records.associateBy { it.id }
        // When an alias appears on several records, toMap keeps the last one.
        val byAlias = records.flatMap { r -> r.aliases.map { it to r } }.toMap()
        val chain = mutableListOf<LineageNode>()
        val seen = HashSet<String>()
        var cursor: String? = id
        // The next hop resolves by model id first, then by a record's alias.
        while (cursor != null && seen.add(cursor) && chain.size < MAX_DEPTH) {
            val record = byId[cursor] ?: byAlias[cursor]
            chain.add(LineageNode(id = cursor, record = record))
            cursor = record?.lineage?.parentModelId
            // A record without a parent link but with an `hf:` baseRef ends the chain with one
            // unresolved base stub.
            if (cursor == null && record != null) {
                // The stub is only added once the parent link is null, so the loop exits right
                // after it.
                record.lineage?.baseRef?.takeIf { it.startsWith("hf:") }?.let { baseRef ->
                    chain.add(LineageNode(id = baseRef, record = null, baseRef = baseRef))
                }
            }
        }
        // Example: with A → parent B → parent C, the walk collects A, B, C and returns C, B, A.
        return chain.reversed()
    }

    // One-line provenance summary, or null when there is nothing to show.
    fun line(record: LocalModelRecord, facts: LineageFacts? = null): String? {
        val lineage = record.lineage ?: return null
        if (lineage.isEmpty) return null
        // parentModelId wins over baseRef when both are set.
        val parent = lineage.parentModelId ?: lineage.baseRef
        val parts = mutableListOf<String>()
        parent?.let {
            parts.add(
                if (record.origin == ModelOrigin.CONVERTED) "converted from $it" else "trained from $it",
            )
        }
        lineage.jobId?.let { parts.add("job $it") }
        WizardFormat.deltaPct(facts?.evalLoss, facts?.baselineEvalLoss)?.let { parts.add("eval $it vs base") }
        // A feedback count of zero is omitted.
        facts?.feedbackCount?.takeIf { it > 0 }?.let { parts.add("$it rated") }
        // Joined as, for example, "trained from X · job 7"; an empty list gives null.
        return parts.joinToString(" · ").ifEmpty { null }
    }
}
