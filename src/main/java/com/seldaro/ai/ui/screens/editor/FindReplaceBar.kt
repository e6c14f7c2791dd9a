package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The find/replace panel.
 *
 * Layout:
 * - Row 1 (find): search field + match counter ("3 / 18") + flag toggles
 *   (Aa / W / .*) + prev/next chevrons + Close.
 * - Row 2 (replace): replace field + "Replace" button + "All" button.
 *
 * The search field requests focus when the panel is first composed. Matching
 * itself is done by [findMatchRanges]; [onReplace] / [onReplaceAll] are left
 * to the caller.
 */
@Composable
fun FindReplaceBar(
    findQuery: String,
    replaceText: String,
    matchCase: Boolean,
    wholeWord: Boolean,
    useRegex: Boolean,
    /** Number of matches; 0 shows "No results" and disables navigation / replace. */
    matchCount: Int,
    /** 0-indexed current match position (for the "3 / 18" counter). */
    currentMatch: Int,
    onFindChange: (String) -> Unit,
    onReplaceChange: (String) -> Unit,
    onToggleCase: () -> Unit,
    onToggleWord: () -> Unit,
    onToggleRegex: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onReplace: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Remembered so the requester attached to the find field stays the same instance the effect
    // asks to focus.
    val findFocusRequester = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the bar enters composition. Later recompositions, such
    // as typing in either field, do not pull focus back to the find field.
    LaunchedEffect(Unit) {
        // Best-effort auto-focus on open; failures are ignored.
        runCatching { findFocusRequester.requestFocus() }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.panelAlt)
            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // Row 1 — find.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the find field gets the requester, so it alone is focused on open.
            EditorSearchInput(
                value = findQuery,
                onValueChange = onFindChange,
                placeholder = "Find…",
                leadIcon = Icons.Default.Search,
                modifier = Modifier.weight(1f),
                focusRequester = findFocusRequester,
            )
            // Match counter. Hidden when no query has been entered.
            if (findQuery.isNotEmpty()) {
                Text(
                    text = when (matchCount) {
                        0 -> "No results"
                        else -> "${currentMatch + 1} / $matchCount"
                    },
                    color = if (matchCount == 0) colors.danger.fg else colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }
            // Flag toggles.
            EditorFlagToggle("Aa", matchCase, onToggleCase, description = "Match case")
            EditorFlagToggle("W", wholeWord, onToggleWord, description = "Whole word")
            EditorFlagToggle(".*", useRegex, onToggleRegex, true, "Regex")
            // Prev / next + close.
            IconButton(onClick = onPrev, enabled = matchCount > 0, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.KeyboardArrowUp, "Previous match",
                    tint = colors.textSecondary, modifier = Modifier.size(16.dp),
                )
            }
            IconButton(onClick = onNext, enabled = matchCount > 0, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.KeyboardArrowDown, "Next match",
                    tint = colors.textSecondary, modifier = Modifier.size(16.dp),
                )
            }
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.Close, "Close find bar",
                    tint = colors.textSecondary, modifier = Modifier.size(14.dp),
                )
            }
        }
        // Row 2 — replace.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The replace field takes no focus requester, so it is focused only when the user
            // moves to it.
            EditorSearchInput(
                value = replaceText,
                onValueChange = onReplaceChange,
                placeholder = "Replace with…",
                leadIcon = Icons.Default.Edit,
                modifier = Modifier.weight(1f),
            )
            // Enabled whenever there is a match, even if replaceText is empty.
            SecondaryButton(
                text = "Replace",
                onClick = onReplace,
                enabled = matchCount > 0,
                size = AiButtonSize.Compact,
            )
            SecondaryButton(
                text = "All",
                onClick = onReplaceAll,
                enabled = matchCount > 0,
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * Inline outlined search/replace input. The border colour shifts when the
 * field is focused.
 */
@Composable
fun EditorSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadIcon: ImageVector,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    /** When non-null, a clear-X icon appears on the trailing edge whenever
     * the value is non-empty. */
    onClear: (() -> Unit)? = null,
) {
    val colors = AiTheme.colors
    // Local to each input and updated only by onFocusChanged. It drives the border colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(AiRadius.sm)
    val border = BorderStroke(
        width = AiRadius.hairline,
        color = if (focused) colors.borderFocus else colors.border,
    )
    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.canvas,
        border = border,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = AiTheme.type.code.copy(color = colors.textPrimary),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier
                .onFocusChanged { focused = it.isFocused }
                .then(
                    if (focusRequester != null) Modifier.focusRequester(focusRequester)
                    else Modifier,
                ),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AiSpacing.sm, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Decorative only, so it has no content description.
                    Icon(
                        imageVector = leadIcon, contentDescription = null,
                        tint = colors.textTertiary, modifier = Modifier.size(12.dp),
                    )
                    Spacer(Modifier.width(AiSpacing.xs))
                    // The placeholder sits under the editable text; inner()
                    // is always rendered so the field stays editable.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Drawn in the same Box as inner(), so the placeholder shows only while
                        // the value is empty and sits under where typed text appears.
                        if (value.isEmpty()) {
                            androidx.compose.material3.Text(
                                text = placeholder,
                                color = colors.textTertiary,
                                style = AiTheme.type.code,
                            )
                        }
                        // Called on every pass, whether or not the placeholder shows. Skipping it
                        // would leave nothing to type into.
                        inner()
                    }
                    // The clear button needs both a handler and a non-empty value. Neither field
                    // in FindReplaceBar passes onClear, so neither shows it.
                    if (onClear != null && value.isNotEmpty()) {
                        IconButton(onClick = onClear, modifier = Modifier.size(20.dp)) {
                            androidx.compose.material3.Icon(
                                androidx.compose.material.icons.Icons.Default.Close,
                                "Clear filter",
                                tint = colors.textTertiary,
                                modifier = Modifier.size(12.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Match [text] against [query] per the find-flags, returning each match's
 * character range in [text]. Empty query, an invalid regex, or no hits →
 * empty list.
 *
 * Substring mode escapes the query so `a+b` matches literally. Whole-word wraps
 * in `\b…\b`. Regex mode passes the query through as-is and treats compile
 * failures as "no matches". All modes can be combined.
 */
fun findMatchRanges(
    text: String,
    query: String,
    matchCase: Boolean,
    wholeWord: Boolean,
    useRegex: Boolean,
): List<IntRange> {
    // Without this guard an empty pattern would match at every position, so "abc" would yield four
    // zero-length ranges instead of none.
    if (query.isEmpty()) return emptyList()
    // An invalid pattern throws when the Regex is built. This turns any such failure into "no
    // matches" rather than letting it reach the caller.
    return runCatching {
        val pattern = buildString {
            // The word boundaries are added in both literal and regex mode, and around the whole
            // pattern text.
            if (wholeWord) append("\\b")
            // Regex.escape quotes the whole query, so "a+b" or "." match only themselves. The
            // query reaches the pattern as written only when useRegex is set; with whole-word it is
            // grouped so the boundaries apply to every alternative.
            append(if (useRegex) (if (wholeWord) "(?:$query)" else query) else Regex.escape(query))
            if (wholeWord) append("\\b")
        }
        // The empty set means matching is case-sensitive.
        val options = if (matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE)
        // The sequence from findAll is lazy, so toList() runs inside runCatching and failures
        // during matching also end as an empty list. Each range is inclusive: "ab" found at index
        // 3 gives 3..4. A regex that can match nothing, such as "x*", gives empty ranges like
        // 3..2.
        Regex(pattern, options).findAll(text).map { it.range }.toList()
    }.getOrElse { emptyList() }
}
