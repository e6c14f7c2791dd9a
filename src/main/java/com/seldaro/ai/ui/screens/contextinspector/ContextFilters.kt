/*
 * Stateless filter controls for a context inspector: a stats header, a scope selector, a tag
 * multi-select, a minimum-confidence slider and a list/timeline toggle. Each control draws the
 * value the caller passes in and reports changes only through its callbacks, so the caller owns
 * the filter state and must pass the new value back before the UI changes. A tag change is sent as
 * a whole new set, and an empty set means "All". The only state kept here is whether the tag
 * dropdown is open.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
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

import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Header row showing live counts for active entries, entities, relations,
 * and current session id.
 */
@Composable
fun ContextStatsBar(
    activeEntries: Int,
    entities: Int,
    relations: Int,
    sessionId: String,
    modifier: Modifier = Modifier,
) {
    // Theme colors are read once and shared by the surface border and the session text below.
    val colors = AiTheme.colors
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = colors.panelAlt,
        shape = RoundedCornerShape(AiRadius.sm),
        border = BorderStroke(AiRadius.hairline, colors.borderSubtle),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The singular form is chosen only for exactly one: 1 gives "1 active entry", while 0
            // or 2 give "0 active entries" or "2 active entries".
            StatChip("$activeEntries active entr${if (activeEntries == 1) "y" else "ies"}")
            // A dot separator sits between each pair of items, so there are three dots for four
            // items and none after the session text.
            StatDot()
            StatChip("$entities entities")
            StatDot()
            StatChip("$relations relations")
            StatDot()
            Text(
                "Session: $sessionId",
                style = AiTheme.type.codeSmall,
                color = colors.textSecondary,
            )
        }
    }
}

/**
 * Only styled caption text, with no chip container, background or click handling.
 */
@Composable
private fun StatChip(label: String) {
    Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
}

@Composable
private fun StatDot() {
    Text("·", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
}

/** A segmented button row bound to a [ScopeFilter] value. */
@Composable
fun ScopeSegmentedButtons(
    selected: ScopeFilter,
    onSelect: (ScopeFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier = modifier.fillMaxWidth()) {
        // The index and the entry count let itemShape round just the outer ends of the first and
        // last segments, and the segments appear in the enum's declaration order.
        ScopeFilter.entries.forEachIndexed { index, filter ->
            SegmentedButton(
                selected = selected == filter,
                onClick = { onSelect(filter) },
                shape = SegmentedButtonDefaults.itemShape(index, ScopeFilter.entries.size),
            ) {
                Text(filter.label, style = AiTheme.type.caption)
            }
        }
    }
}

/**
 * Multi-select tag filter in a scrolling row. With more than 12 tags an
 * "All tags…" dropdown is added next to the section label.
 */
@Composable
fun TagFilterSection(
    allTags: List<String>,
    selectedTags: Set<String>,
    onTagsChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dropdown's open flag survives recomposition and is cleared only when the menu is
    // dismissed. Picking a tag does not close the menu, so several tags can be toggled in one
    // visit.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        SectionLabel(
            text = "Filter by Tag",
            trailing = {
                if (allTags.size > 12) {
                    Box {
                        GhostButton(
                            text = "All tags…",
                            onClick = { expanded = true },
                            size = AiButtonSize.Compact,
                        )
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false },
                        ) {
                            allTags.forEach { tag ->
                                val isSelected = tag in selectedTags
                                DropdownMenuItem(
                                    text = { Text(tag, style = AiTheme.type.body) },
                                    onClick = {
                                        onTagsChange(
                                            if (isSelected) {
                                                // Set minus and plus build new sets and leave
                                                // selectedTags untouched. For example, {a, b} minus
                                                // b sends {a} to the caller.
                                                selectedTags - tag
                                            } else {
                                                selectedTags + tag
                                            },
                                        )
                                    },
                                    leadingIcon = {
                                        Icon(
                                            if (isSelected) {
                                                Icons.Filled.CheckBox
                                            } else {
                                                Icons.Filled.CheckBoxOutlineBlank
                                            },
                                            contentDescription = if (isSelected) {
                                                "Tag $tag enabled"
                                            } else {
                                                "Tag $tag disabled"
                                            },
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            },
        )

        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            item {
                // "All" counts as selected exactly when no tag is selected. Clicking it clears
                // every selection, including tags that are no longer in allTags.
                FilterChip(
                    selected = selectedTags.isEmpty(),
                    onClick = { onTagsChange(emptySet()) },
                    label = { Text("All", style = AiTheme.type.caption) },
                    leadingIcon = if (selectedTags.isEmpty()) {
                        { Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp)) }
                    } else {
                        // A null leading icon removes the check mark when specific tags are
                        // selected.
                        null
                    },
                )
            }
            // Chips are built by index with no key, so each chip follows its list position rather
            // than its tag text.
            items(allTags.size) { index ->
                val tag = allTags[index]
                FilterChip(
                    selected = tag in selectedTags,
                    onClick = {
                        onTagsChange(if (tag in selectedTags) selectedTags - tag else selectedTags + tag)
                    },
                    label = { Text(tag, style = AiTheme.type.body) },
                )
            }
        }
    }
}

/**
 * Confidence slider 0–1 in ten steps with an optional reset button.
 */
@Composable
fun ConfidenceFilter(
    minConfidence: Float,
    onChange: (Float) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Spacing here is half of xs, which keeps the label close to the slider.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The value is truncated, not rounded, to one decimal. For example, 0.67 gives 6.7,
            // then 6, then 0.6, shown as "0.6", and 1.0 shows as "1.0". take(3) cuts any longer
            // decimal string down to three characters.
            Text(
                "Min confidence: ${((minConfidence * 10).toInt() / 10.0).toString().take(3)}",
                modifier = Modifier.weight(1f),
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // Reset appears only when a minimum is set. It calls onReset rather than sending 0
            // through onChange, so the caller decides what resetting means.
            if (minConfidence > 0f) {
                GhostButton("Reset", onClick = onReset, size = AiButtonSize.Compact)
            }
        }
        // The raw slider value goes straight to onChange. The caller must store it and pass it
        // back in minConfidence, or the thumb snaps back.
        Slider(
            value = minConfidence,
            onValueChange = onChange,
            valueRange = 0f..1f,
            steps = 9,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
        )
    }
}

/** List / Timeline view mode toggle + entries count. */
@Composable
fun ViewModeToggle(
    entryCount: Int,
    viewMode: ViewMode,
    onSelect: (ViewMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count uses the same rule as the header: only exactly 1 takes "entry".
        Text(
            "$entryCount entr${if (entryCount == 1) "y" else "ies"}",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip is built per enum value. Only LIST gets the "List" label and list icon, and
            // every other mode is shown as "Timeline".
            ViewMode.entries.forEach { mode ->
                FilterChip(
                    selected = viewMode == mode,
                    onClick = { onSelect(mode) },
                    label = {
                        Text(
                            if (mode == ViewMode.LIST) "List" else "Timeline",
                            style = AiTheme.type.caption,
                        )
                    },
                    leadingIcon = {
                        Icon(
                            if (mode == ViewMode.LIST) Icons.AutoMirrored.Filled.List else Icons.Filled.Timeline,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                        )
                    },
                )
            }
        }
    }
}
