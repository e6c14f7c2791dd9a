package com.seldaro.ai.ai.routing

import java.util.Locale

data class ConductorTrace(
    val taskClass: TaskClass,
    val approach: Approach,
    /** Routed provider / model. */
    val providerId: String,
    val modelId: String,
    val routeRationale: String,
    val confidence: Float,
    /** Recall stats, back-filled after retrieval runs. */
    val recalledTurns: Int = 0,
    val recallScope: String? = null,
) {
    /** Compact one-line summary, e.g. "[coding] agent:some-agent → provider/model ↩3 (rationale)". */
    fun summary(): String {
        val ap = when (approach) {
            is Approach.Agent -> "agent:${approach.agentId}"
            Approach.Decompose -> "decompose"
            Approach.Direct -> "direct"
        }
        // A blank provider renders as "—" and hides the model id, so no empty "/" appears.
        val route = if (providerId.isBlank()) "—" else "$providerId/$modelId"
        // Recall is shown only when at least one turn was recalled; zero adds nothing to the
        // summary.
        val recall = if (recalledTurns > 0) " ↩$recalledTurns" else ""
        // TaskClass name lowercased for the display string.
        @Suppress("DefaultLocale") val cls = taskClass.name.lowercase()
        // A blank rationale is dropped along with its parentheses.
        return "[$cls] $ap → $route$recall${if (routeRationale.isBlank()) "" else " ($routeRationale)"}"
    }
}
