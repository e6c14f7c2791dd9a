/*
 * Renders a searchable list of the prompts a PromptRegistry exposes, with summary counts and
 * expandable cards that preview each prompt's template. PromptRegistryScreen reads the prompt list
 * once and filters it in memory against the search query. It hands each visible prompt, plus the
 * registry itself, to PromptCard. A card requests its prompt from the registry only while
 * expanded, then passes each returned message's text through highlightTemplate. That function
 * relies on findRoleMarker to locate bracketed all-caps markers alongside double-brace tokens.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpPrompt
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.PromptResult
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
fun PromptRegistryScreen(
    promptRegistry: PromptRegistry,
    modifier: Modifier = Modifier
) {
    // Remembered without a key, so listPrompts runs once while this screen stays in composition;
    // passing a different registry instance does not re-read the list.
    val prompts = remember { promptRegistry.listPrompts() }
    var query by remember { mutableStateOf("") }
    // Recomputed only when the query or the prompt list changes. A blank or whitespace-only query
    // shows everything. Otherwise the match is a case-insensitive substring test on name or
    // description, so "REV" matches a prompt named "code_review".
    val filtered = remember(query, prompts) {
        if (query.isBlank()) prompts else prompts.filter {
            it.name.contains(query, ignoreCase = true) || it.description.contains(query, ignoreCase = true)
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)
    ) {
        PageHeader(
            title = "Prompt Registry",
            subtitle = "${prompts.size} pre-built prompts available. " +
                "These provide structured instructions for common developer tasks via the MCP prompts protocol."
        )

        // Summary row
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            PromptSummaryCard(
                label = "Total Prompts",
                value = prompts.size.toString(),
                icon = Icons.Default.Psychology,
                color = AiTheme.colors.accent,
                modifier = Modifier.weight(1f)
            )
            // Adds up argument counts across all prompts, not just the filtered ones; prompts with
            // 2 and 3 arguments give "5".
            PromptSummaryCard(
                label = "Total Arguments",
                value = prompts.sumOf { it.arguments.size }.toString(),
                icon = Icons.AutoMirrored.Filled.Input,
                color = AiTheme.colors.info.fg,
                modifier = Modifier.weight(1f)
            )
            // Counts only arguments flagged required, so this value never exceeds Total Arguments.
            PromptSummaryCard(
                label = "Required Args",
                value = prompts.sumOf { p -> p.arguments.count { it.required } }.toString(),
                icon = Icons.Default.Star,
                color = AiTheme.colors.warning.fg,
                modifier = Modifier.weight(1f)
            )
        }

        SearchBar(
            query = query,
            onQueryChange = { query = it },
            placeholder = "Search prompts by name or description"
        )

        // Both numbers come from the same remembered lists, so the caption stays in step with the
        // cards below it.
        Text(
            "Showing ${filtered.size} of ${prompts.size}",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary
        )

        SectionLabel("All Prompts")

        // The weight makes the list take the Column's remaining height, so it scrolls inside the
        // screen instead of measuring against unbounded height.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm), modifier = Modifier.weight(1f)) {
            // When nothing matches, items(0) below adds no rows, so this empty-state item is the
            // only entry.
            if (filtered.isEmpty()) {
                item {
                    EmptyStateView(
                        title = "No matching prompts",
                        description = "No prompts match \"$query\".",
                        icon = Icons.Default.SearchOff,
                    )
                }
            }
            // Each card is keyed by prompt name, so its remembered expanded state follows the
            // prompt when filtering removes or shifts items. LazyColumn rejects duplicate keys, so
            // names must be unique within the filtered list.
            items(filtered.size, key = { filtered[it].name }) { index ->
                val prompt = filtered[index]
                PromptCard(prompt, registry = promptRegistry)
            }
        }
    }
}

/**
 * Stacks an icon, a large value and a caption inside a PanelCard; the icon and value share the
 * passed colour, and the label doubles as the icon's content description.
 */
@Composable
private fun PromptSummaryCard(
    label: String,
    value: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier
) {
    PanelCard(modifier = modifier, contentPadding = PaddingValues(AiSpacing.md)) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = color)
        Spacer(Modifier.height(AiSpacing.xs))
        Text(value, style = AiTheme.type.numeric, color = color)
        Text(label, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
    }
}

/**
 * Shows a prompt's name, argument count and description, and toggles an expanded section when the
 * card is clicked. The expanded section lists the arguments and a preview of the template. Because
 * the template request sits inside the expanded branch, collapsing drops it from composition and
 * expanding again fetches it anew.
 */
@Composable
private fun PromptCard(prompt: McpPrompt, registry: PromptRegistry) {
    var expanded by remember { mutableStateOf(false) }

    PanelCard(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth().animateContentSize()
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Psychology,
                    contentDescription = "Prompt",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent
                )
                // Same md-minus-2dp gap used for the argument rows and message spacing below.
                Spacer(Modifier.width(AiSpacing.md - 2.dp))
                Text(
                    prompt.name,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f)
                )
                // The count and its trailing spacer appear only when there are arguments, so an
                // argument-free prompt shows just the expand icon after its name.
                if (prompt.arguments.isNotEmpty()) {
                    Text(
                        "${prompt.arguments.size} args",
                        style = AiTheme.type.numeric,
                        color = AiTheme.colors.textSecondary
                    )
                    Spacer(Modifier.width(AiSpacing.sm))
                }
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse prompt details" else "Expand prompt details",
                    modifier = Modifier.size(18.dp),
                    tint = AiTheme.colors.textTertiary
                )
            }

            Text(prompt.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)

            if (expanded) {
                HorizontalDivider(color = AiTheme.colors.borderSubtle)

                if (prompt.arguments.isNotEmpty()) {
                    SectionLabel("Arguments")
                    prompt.arguments.forEach { arg ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(AiRadius.sm),
                            color = AiTheme.colors.panelAlt,
                            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle)
                        ) {
                            Row(modifier = Modifier.padding(AiSpacing.md - 2.dp), verticalAlignment = Alignment.Top) {
                                Text(arg.name, style = AiTheme.type.codeSmall, color = AiTheme.colors.accent)
                                // Required arguments get a red asterisk after the name; optional
                                // ones go straight to the description gap.
                                if (arg.required) {
                                    Spacer(Modifier.width(AiSpacing.xs))
                                    Text("*", style = AiTheme.type.bodyStrong, color = AiTheme.colors.danger.fg)
                                }
                                Spacer(Modifier.width(AiSpacing.sm))
                                Text(
                                    arg.description,
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textSecondary,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }
                }

                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                SectionLabel("Prompt Template")

                // Each argument is filled with its own {{name}} placeholder so the raw template shows.
                val placeholders = prompt.arguments.associate { it.name to "{{${it.name}}}" }
                // The value starts as null, so the "Template not available" text shows until
                // getPrompt returns, and it stays shown if the registry returns null. The producer
                // is keyed only on prompt.name, so it reruns when the name changes but not when
                // the placeholders map alone changes.
                val promptResult by produceState<PromptResult?>(initialValue = null, key1 = prompt.name) {
                    value = registry.getPrompt(
                        prompt.name,
                        arguments = placeholders
                    )
                }

                // Copied into a local val so the null check smart-casts; the delegated
                // promptResult property cannot be smart-cast.
                val result = promptResult
                if (result != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(AiRadius.sm),
                        color = AiTheme.colors.panelAlt,
                        border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle)
                    ) {
                        Column(modifier = Modifier.padding(AiSpacing.md), verticalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp)) {
                            // Every returned message is shown as a role chip above its highlighted
                            // text, in the order the registry returned them.
                            result.messages.forEach { message ->
                                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                                    RoleChip(message.role)
                                    Text(
                                        // Highlight {{placeholder}} tokens and standalone "[ROLE]"
                                        // markers (e.g. [USER]/[ASSISTANT]/[SYSTEM]) in bold colour.
                                        highlightTemplate(message.content.text),
                                        style = AiTheme.type.code,
                                        color = AiTheme.colors.textPrimary
                                    )
                                }
                            }
                        }
                    }
                } else {
                    Text(
                        "Template not available",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary
                    )
                }
            }
        }
    }
}

/**
 * Status pill showing a message role, coloured by role.
 */
@Composable
private fun RoleChip(role: String) {
    // The role is matched case-insensitively and anything unrecognised falls back to Neutral; the
    // label is always shown uppercased.
    val status = when (role.lowercase()) {
        "system" -> AiStatus.Warning
        "user" -> AiStatus.Info
        "assistant" -> AiStatus.Success
        else -> AiStatus.Neutral
    }
    StatusPill(text = role.uppercase(), status = status)
}

/**
 * Build an [AnnotatedString] of [s] where every `{{placeholder}}` token and every
 * standalone `[ROLE]` marker (e.g. `[USER]`, `[ASSISTANT]`) is emphasised in bold colour.
 */
@Composable
private fun highlightTemplate(s: String): AnnotatedString {
    val token = AiTheme.colors.info.fg
    val role = AiTheme.colors.accent
    return buildAnnotatedString {
        // Scans left to right. Each pass looks for the nearest "{{" and the nearest role marker at
        // or after i, appends the plain text before whichever comes first, styles that marker and
        // moves i past it. For "Hi {{name}} [USER] x", the first pass appends "Hi " and then bold
        // "{{name}}", setting i to 11. The second pass appends " " and then bold "[USER]", setting
        // i to 18. The last pass appends " x" plainly.
        var i = 0
        while (i < s.length) {
            val braceOpen = s.indexOf("{{", i)
            val roleOpen = findRoleMarker(s, i)
            // With neither marker left, the rest of the string is appended unstyled and the loop
            // ends.
            if (braceOpen == -1 && roleOpen == -1) {
                append(s.substring(i))
                break
            }
            // Pick whichever marker starts first.
            val (start, isBrace) = when {
                braceOpen == -1 -> roleOpen to false
                roleOpen == -1 -> braceOpen to true
                // The two markers can never start at the same index, since one begins with "{" and
                // the other with "[", so the else branch always means the role marker comes first.
                braceOpen < roleOpen -> braceOpen to true
                else -> roleOpen to false
            }
            if (start > i) append(s.substring(i, start))
            if (isBrace) {
                // The search starts after the opening pair, so "{{}}" closes at start + 2 and is
                // styled as a whole token.
                val closeBrace = s.indexOf("}}", start + 2)
                // An unclosed "{{" makes the rest of the string plain text, including any role
                // markers after it.
                if (closeBrace == -1) { append(s.substring(start)); break }
                withStyle(SpanStyle(color = token, fontWeight = FontWeight.Bold)) {
                    append(s.substring(start, closeBrace + 2))
                }
                i = closeBrace + 2
            } else {
                val closeRole = s.indexOf(']', start + 1)
                if (closeRole == -1) { append(s.substring(start)); break }
                withStyle(SpanStyle(color = role, fontWeight = FontWeight.Bold)) {
                    append(s.substring(start, closeRole + 1))
                }
                // Advancing past the closing bracket keeps the loop from finding the same marker
                // again.
                i = closeRole + 1
            }
        }
    }
}

/** Index of the next `[ROLE]` marker (`[` + ALLCAPS + `]`) at or after [from], or -1. */
private fun findRoleMarker(text: String, from: Int): Int {
    // Accepts a bracket pair whose inner text is non-empty, made only of uppercase characters or
    // underscores, and contains at least one letter. "[USER]" and "[TOOL_CALL]" pass, while
    // "[User]", "[V2]", "[_]" and "[]" do not.
    var idx = from
    while (idx < text.length) {
        val open = text.indexOf('[', idx)
        if (open == -1) return -1
        val close = text.indexOf(']', open + 1)
        // A "[" with no later "]" means no complete bracket pair exists further on, so the search
        // stops.
        if (close == -1) return -1
        val inner = text.substring(open + 1, close)
        if (inner.isNotEmpty() && inner.all { it.isUpperCase() || it == '_' } &&
            inner.any { it.isLetter() }
        ) return open
        // A rejected pair is skipped as a whole, so the next search resumes after its closing
        // bracket.
        idx = close + 1
    }
    return -1
}
