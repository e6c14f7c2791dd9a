package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardFormat
import java.util.concurrent.CancellationException

/**
 * Renders the lineage chain of a model as a vertical list, one compact
 * text block per node.
 * Renders even when the chain is incomplete (see [LineageChainModel]).
 *
 * [loadFacts] is an optional per-node fact source. A node that fails to
 * produce facts simply renders without eval-loss/feedback facts instead
 * of failing the whole chain.
 */
@Composable
fun LineageChain(
    /** The full local registry list (to walk the chain + render records). */
    records: List<LocalModelRecord>,
    /** The id of the selected model, where the walk starts. */
    modelId: String,
    /** Fetches a node's optional facts. */
    loadFacts: suspend (LocalModelRecord) -> LineageFacts?,
    modifier: Modifier = Modifier,
) {
    val chain = remember(records, modelId) { LineageChainModel.walk(records, modelId) }
    // Keyed on chain, so a new chain starts from an empty map and never shows facts loaded for the
    // previous one.
    val factsState = remember(chain) { mutableStateOf<Map<String, LineageFacts>>(emptyMap()) }

    // A node whose facts fail to load still renders, just without them.
    LaunchedEffect(chain) {
        // Facts load one node at a time and each node appears as soon as it resolves. A chain
        // change cancels this loop and starts a new one.
        for (node in chain) {
            // A node without a record has nothing to pass to loadFacts, so it never gets facts.
            val record = node.record ?: continue
            try {
                // A null result leaves the node without facts. Entries are keyed by node id, so a
                // repeated id keeps the last facts loaded.
                loadFacts(record)?.let { facts ->
                    factsState.value = factsState.value + (node.id to facts)
                }
            } catch (e: CancellationException) {
                // Never swallow cancellation.
                throw e
            } catch (_: Exception) {
                // No facts for this node — render it without them, don't fail the whole chain.
            }
        }
    }

    val colors = AiTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        SectionLabel("Lineage")
        // The indent is capped at depth 4, so a node at index 6 is indented 4 × md, the same as
        // index 4.
        chain.forEachIndexed { index, node ->
            val record = node.record
            val facts = factsState.value[node.id]
            // Indent deeper nodes slightly so "child of" reads as a
            // vertical descent without needing a full graph view.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = AiSpacing.md * index.coerceAtMost(4)),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                val prefix = if (index > 0) "↳ " else ""
                // Falls back from displayName to baseRef, then to the bare id.
                val name = record?.displayName ?: (node.baseRef ?: node.id)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = prefix + name,
                        style = AiTheme.type.bodyStrong,
                        color = colors.textPrimary,
                    )
                    // Only "passed" and "gate_failed" get a coloured pill. Any other verification
                    // string shows as neutral.
                    record?.verification?.let { verified ->
                        StatusPill(
                            text = verified,
                            status = when (verified) {
                                "passed" -> AiStatus.Success
                                "gate_failed" -> AiStatus.Danger
                                else -> AiStatus.Neutral
                            },
                        )
                    }
                    // Shown only when the node has neither a record nor a baseRef.
                    if (record == null && node.baseRef == null) {
                        StatusPill(
                            text = "not in this registry",
                            status = AiStatus.Neutral,
                        )
                    }
                }

                val factLines = buildList {
                    record?.lineage?.specHash?.let { add("spec ${TrainingFormat.shortHash(it)}") }
                    record?.lineage?.datasetSha256?.let { add("data ${TrainingFormat.shortHash(it)}") }
                    if (facts?.evalLoss != null) {
                        // When deltaPct gives null, the "vs base" suffix is left off.
                        val delta = WizardFormat.deltaPct(facts.evalLoss, facts.baselineEvalLoss)
                        val deltaText = delta?.let { " ($it vs base)" } ?: ""
                        add("eval ${WizardFormat.loss(facts.evalLoss)}$deltaText")
                    }
                    facts?.feedbackCount?.let { add("$it rated") }
                }
                // A node with no spec, data, eval or rating facts renders just its name row.
                if (factLines.isNotEmpty()) {
                    Text(
                        factLines.joinToString(" · "),
                        style = AiTheme.type.caption,
                        color = colors.textSecondary,
                    )
                }
            }
        }
    }
}
