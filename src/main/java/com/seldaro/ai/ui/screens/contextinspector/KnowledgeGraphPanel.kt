/*
 * Shows a collapsible card that lists knowledge-graph entities as chips and, for the chip
 * selected, a detail panel with that entity's relations and observations. KnowledgeGraphPanel
 * keeps two pieces of local state: whether the card body is open, and the name of the selected
 * entity. While a name is selected, it asks the ContextStore for that entity and its relations on
 * every recomposition of the body. It then passes the result to EntityDetailPanel, which keeps no
 * state and draws only what it is given. The chips come from the caller's list, but the details
 * come from the store, so a chip can be selected with nothing shown below it.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.ContextStore
import com.seldaro.ai.mcp.KnowledgeEntity
import com.seldaro.ai.mcp.KnowledgeRelation
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The header row is always drawn, and its count comes from entities.size. The chip row and details
 * sit inside the animated body, which is visible only while expanded is true.
 */
@Composable
fun KnowledgeGraphPanel(
    contextStore: ContextStore,
    entities: List<KnowledgeEntity>,
    modifier: Modifier = Modifier
) {
    val colors = AiTheme.colors
    // Starts false, so the card opens collapsed. The value survives recomposition but resets if
    // the panel leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // Selection is held by entity name, and null means no detail panel. Collapsing the card does
    // not clear it, so reopening the card shows the same detail again.
    var expandedEntityName by remember { mutableStateOf<String?>(null) }
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.AccountTree,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent
            )
            Spacer(modifier = Modifier.width(AiSpacing.sm))
            // weight(1f) lets the title take the leftover width, which pushes the count and the
            // toggle button to the end of the row.
            Text(
                text = "Knowledge Graph",
                style = AiTheme.type.heading,
                color = colors.textPrimary,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "${entities.size} entities",
                style = AiTheme.type.caption,
                color = colors.textSecondary
            )
            Spacer(modifier = Modifier.width(AiSpacing.sm))
            // The 44dp size gives the toggle a larger touch area than its icon.
            IconButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.size(44.dp)
            ) {
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "Collapse knowledge graph" else "Expand knowledge graph",
                    tint = colors.textSecondary
                )
            }
        }
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            Column(
                modifier = Modifier.padding(top = AiSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                horizontalAlignment = Alignment.Start
            ) {
                // With an empty list, only this message shows. The detail lookup sits in the else
                // branch, so a leftover selection triggers no store call.
                if (entities.isEmpty()) {
                    Text(
                        text = "No entities in the knowledge graph yet.",
                        style = AiTheme.type.body,
                        color = colors.textSecondary
                    )
                } else {
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)
                    ) {
                        // Lazy list keys must be unique, so two entities with the same name would
                        // break the row. Because selection compares names, two such chips would
                        // also both look selected.
                        items(entities, key = { it.name }) { entity ->
                            val isSelected = expandedEntityName == entity.name
                            FilterChip(
                                selected = isSelected,
                                onClick = {
                                    // Clicking the selected chip clears the selection
                                    expandedEntityName = if (isSelected) null else entity.name
                                },
                                label = {
                                    Text(
                                        text = "${entity.name} (${entity.type})",
                                        style = AiTheme.type.caption
                                    )
                                }
                            )
                        }
                    }
                    // Copying the delegated state into a local val allows the null check below to
                    // smart-cast it to String.
                    val name = expandedEntityName
                    if (name != null) {
                        // The result is destructured into an entity and its relations. For
                        // example, if the store no longer holds the selected name, entity is null
                        // and no detail panel is drawn, while the chip stays selected.
                        val (entity, relations) = contextStore.getEntityWithRelations(name)
                        if (entity != null) {
                            EntityDetailPanel(entity = entity, relations = relations)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the Relations section first and the Observations section second. Each section is left out
 * when its list is empty, and the closing message appears only when both are empty.
 */
@Composable
fun EntityDetailPanel(
    entity: KnowledgeEntity,
    relations: List<KnowledgeRelation>,
    modifier: Modifier = Modifier
) {
    val colors = AiTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.sm),
        color = colors.panelAlt,
        border = BorderStroke(AiRadius.hairline, colors.borderSubtle)
    ) {
        Column(
            modifier = Modifier.padding(AiSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            horizontalAlignment = Alignment.Start
        ) {
            if (relations.isNotEmpty()) {
                SectionLabel("Relations")
                // Relations are drawn in the order received and are not filtered against the
                // selected entity here.
                for (relation in relations) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)
                    ) {
                        EntityChipLabel(relation.fromEntity)
                        // Each relation is drawn as from ──type──> to, with the type text placed
                        // between the two endpoint labels.
                        Text(
                            text = "──${relation.relationType}──>",
                            style = AiTheme.type.codeSmall,
                            color = colors.textTertiary
                        )
                        EntityChipLabel(relation.toEntity)
                    }
                }
            }
            if (entity.observations.isNotEmpty()) {
                SectionLabel("Observations")
                // Each observation string gets its own bullet row. Top alignment keeps the bullet
                // beside the first line when the text wraps.
                for (observation in entity.observations) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)
                    ) {
                        Text(
                            text = "•",
                            style = AiTheme.type.body,
                            color = colors.accent
                        )
                        Text(
                            text = observation,
                            style = AiTheme.type.body,
                            color = colors.textPrimary
                        )
                    }
                }
            }
            // Covers only the case where both lists are empty, since either non-empty list already
            // drew its own section above.
            if (entity.observations.isEmpty() && relations.isEmpty()) {
                Text(
                    text = "No observations or relations recorded.",
                    style = AiTheme.type.body,
                    color = colors.textSecondary
                )
            }
        }
    }
}
