/*
 * Renders two pricing views fed by ModelRegistry: a collapsible table of every model's input
 * price, output price and context window, and a dropdown for choosing one model by id. Both views
 * group models under an uppercased provider heading and sort them by provider and then display
 * name, and both format prices with formatPricePerMillion. The section keeps only its own expanded
 * flag and composes the table while that flag is true. The picker holds its open state and a
 * remembered sorted model list; the chosen id comes in from the caller and leaves through
 * onSelect, so the caller must store it and pass it back for the text field and check mark to
 * follow.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

import java.util.Locale

import kotlin.comparisons.compareBy

/**
 * Model pricing reference.
 *
 * A collapsible table that lists every model in [ModelRegistry] with its
 * per-million-token input and output prices. The section is collapsed by
 * default.
 *
 * All prices come from [ModelRegistry]; no hardcoded values appear here.
 */
@Composable
fun ModelPricingReferenceSection() {
    // Plain remember rather than rememberSaveable, so the section starts collapsed again whenever
    // it leaves composition and returns.
    var expanded by remember { mutableStateOf(false) }
    // Zero content padding lets the header row and the divider below it span the whole card, with
    // each row adding its own padding.
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Header row — always visible, tap to expand/collapse.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                // Whole header row is the toggle, so make it a comfortably
                // generous tap target regardless of label height.
                .heightIn(min = MinTapTarget)
                .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sits at the start of the row while SpaceBetween pushes the chevron icon to the far
            // end.
            Text(
                text = "Model Pricing Reference",
                style = AiTheme.type.heading,
                color = AiTheme.colors.textPrimary,
            )
            // The icon and its description track the same expanded flag that the clickable header
            // flips.
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (expanded) "Collapse pricing reference" else "Expand pricing reference",
                tint = AiTheme.colors.textSecondary,
            )
        }

        // The table is composed only while expanded, so ModelRegistry is read and grouped only
        // when the section is open.
        if (expanded) {
            HorizontalDivider(color = AiTheme.colors.borderSubtle)
            PricingTable()
        }
    }
}

/**
 * Builds the table anew on each recomposition, reading ModelRegistry directly without remember.
 */
@Composable
private fun PricingTable() {
    // Not remembered, so every recomposition of the table reads the registry again and regroups
    // it.
    val allModels = ModelRegistry.getAll()
    // Groups are sorted by the provider string with case-sensitive ordering, so a provider "Zeta"
    // would come before "alpha" because uppercase letters sort first.
    val groupedByProvider = allModels
        .groupBy { it.provider }
        .entries
        .sortedBy { it.key }

    // Wrap the whole table in a horizontally-scrollable container so the
    // four columns remain readable on narrow phone widths.
    Column(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
    ) {
        // Column header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AiTheme.colors.panelAlt)
                .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These fixed widths (200, 90, 90, 80 dp) must stay equal to the widths of the
            // matching cells in each model row, or the header and data columns drift apart.
            TableHeaderCell("Model", modifier = Modifier.width(200.dp))
            TableHeaderCell("Input / 1M", modifier = Modifier.width(90.dp), alignEnd = true)
            TableHeaderCell("Output / 1M", modifier = Modifier.width(90.dp), alignEnd = true)
            TableHeaderCell("Context", modifier = Modifier.width(80.dp), alignEnd = true)
        }

        // Separates the column header from the first provider group.
        HorizontalDivider(color = AiTheme.colors.borderSubtle)

        // Each map entry is split into the provider key and its list of models.
        groupedByProvider.forEach { (provider, models) ->
            // Provider group header
            Text(
                text = provider.uppercase(Locale.ROOT),
                style = AiTheme.type.overline,
                color = AiTheme.colors.accent,
                modifier = Modifier
                    .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.xs),
            )

            // Sorting happens within one provider group; sortedBy is stable, so models with the
            // same display name keep their registry order.
            models.sortedBy { it.displayName }.forEach { model ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Name and optional reasoning tag stack in one 200 dp column, matching the
                    // "Model" header cell.
                    Column(modifier = Modifier.width(200.dp)) {
                        Text(
                            text = model.displayName,
                            style = AiTheme.type.bodyStrong,
                            color = AiTheme.colors.textPrimary,
                        )
                        // Only reasoning models get the extra caption line, which makes their rows
                        // taller than the others.
                        if (model.isReasoningModel) {
                            Text(
                                text = "reasoning",
                                style = AiTheme.type.caption,
                                color = AiTheme.colors.info.fg,
                            )
                        }
                    }
                    // Input price cell, right-aligned and 90 dp wide to sit under the "Input / 1M"
                    // header.
                    Text(
                        text = formatPricePerMillion(model.inputPricePerMToken),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textPrimary,
                        modifier = Modifier.width(90.dp),
                        textAlign = TextAlign.End,
                    )
                    // Output price cell, same width and alignment as the input cell.
                    Text(
                        text = formatPricePerMillion(model.outputPricePerMToken),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textPrimary,
                        modifier = Modifier.width(90.dp),
                        textAlign = TextAlign.End,
                    )
                    // Uses the secondary text colour, unlike the two price cells.
                    Text(
                        text = formatContextWindow(model.contextWindowTokens),
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textSecondary,
                        modifier = Modifier.width(80.dp),
                        textAlign = TextAlign.End,
                    )
                }
                // Drawn after every model row, including the last one in each provider group.
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
            }
        }

        // Small bottom gap so the last divider does not touch the card edge.
        Spacer(Modifier.height(AiSpacing.xs))
    }
}

/**
 * A model picker composable for pricing.
 * Groups models by provider and shows in/out prices in the dropdown.
 */
@Composable
fun PricingModelPicker(
    selectedModelId: String,
    onSelect: (String) -> Unit,
) {
    // Remembered with no keys, so the sorted list is built once while this picker stays in
    // composition. Later changes to ModelRegistry.getAll() won't show until it is recreated. The sort
    // runs by provider first and display name second, which the grouping below relies on.
    val allModels = remember {
        // ModelRegistry is read only here, inside the remember block.
        ModelRegistry.getAll()
            .sortedWith(compareBy({ it.provider }, { it.displayName }))
    }
    // find returns the first model whose id matches, or null when the id is not in the list.
    val selectedModel = allModels.find { it.id == selectedModelId }
    // Open state of the dropdown menu, local to this picker.
    var expanded by remember { mutableStateOf(false) }

    // onExpandedChange ignores the value it is given and flips the current flag, so each anchor
    // tap toggles the menu.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // With readOnly and a no-op onValueChange, typing cannot change the text; it shows
        // "displayName · provider" for a known id and the raw id for an unknown one.
        OutlinedTextField(
            value = selectedModel?.let { "${it.displayName} · ${it.provider}" } ?: selectedModelId,
            onValueChange = {},
            readOnly = true,
            label = { Text("Model") },
            leadingIcon = {
                Icon(Icons.Default.AttachMoney, contentDescription = null)
            },
            trailingIcon = {
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Close pricing model picker" else "Open pricing model picker",
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
            supportingText = {
                selectedModel?.let {
                    // Drawn only when the selected id matched a model, so an unknown id leaves the
                    // supporting line empty.
                    Text(
                        "In ${formatPricePerMillion(it.inputPricePerMToken)}/M · Out ${formatPricePerMillion(it.outputPricePerMToken)}/M",
                        style = AiTheme.type.caption,
                    )
                }
            },
        )
        // Called within the ExposedDropdownMenuBox scope; tapping outside or pressing back closes
        // it through onDismissRequest.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // groupBy keeps keys in the order they first appear, so the list sorted by provider
            // gives groups in provider order with models still in name order.
            allModels.groupBy { it.provider }.forEach { (provider, models) ->
                // Provider group header (non-interactive)
                DropdownMenuItem(
                    text = {
                        Text(
                            provider.uppercase(Locale.ROOT),
                            style = AiTheme.type.overline,
                            color = AiTheme.colors.accent,
                        )
                    },
                    onClick = { },
                    enabled = false,
                )
                // Choosing a row reports its id through onSelect and closes the menu; the check
                // mark moves only after the caller passes the new id back in.
                models.forEach { model ->
                    DropdownMenuItem(
                        text = {
                            Column {
                                // The model name is drawn at medium weight above the caption line
                                // with its in/out prices.
                                Text(
                                    model.displayName,
                                    style = AiTheme.type.body,
                                    fontWeight = FontWeight.Medium,
                                )
                                // Same "In …/M · Out …/M" format as the field's supporting text,
                                // in the secondary colour.
                                Text(
                                    "In ${formatPricePerMillion(model.inputPricePerMToken)}/M · Out ${formatPricePerMillion(model.outputPricePerMToken)}/M",
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textSecondary,
                                )
                            }
                        },
                        onClick = {
                            onSelect(model.id)
                            expanded = false
                        },
                        // Mark the currently selected model.
                        trailingIcon = if (model.id == selectedModelId) {
                            { Icon(Icons.Default.Check, contentDescription = null) }
                        } else {
                            // Rows for other models get no trailing icon; if several models shared
                            // the selected id, each of them would show the check.
                            null
                        },
                    )
                }
            }
        }
    }
}
