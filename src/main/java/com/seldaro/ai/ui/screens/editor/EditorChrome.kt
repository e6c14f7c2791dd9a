/*
 * Composables that draw the frame around a code editor: a sideways-scrolling tab strip, a toolbar
 * with a save button, view toggles and path breadcrumbs, and a status bar with caret position,
 * save state, file size and language. All editor state comes in as parameters, and every user
 * action goes back out through a callback, so the caller owns selection, saving and toggling. The
 * only state kept here is the tab strip's scroll position and a remembered line/column pair.
 * Language tints come from languageColor, so the tab dot, the toolbar chip and the status chip
 * share one color per language.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.screens.languageColor
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/** Human-readable size using whole MB / KB / B units. */
fun formatFileSize(bytes: Int): String = when {
    // Integer division truncates, so 1572864 bytes (1.5 MB) shows as "1 MB". One byte short of a
    // megabyte, 1048575, falls through to the KB branch as "1023 KB". Negative input reaches the
    // else branch and prints, for example, "-5 B".
    bytes >= 1048576 -> "${bytes / 1048576} MB"
    // This branch also truncates: 1536 bytes gives "1 KB" and 2047 gives "1 KB". Anything below
    // 1024 is printed in bytes.
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}

/**
 * Compact chrome around the code editor: the tab strip, the toolbar with
 * breadcrumbs, and the status bar. Colors and type come from [AiTheme].
 */

@Composable
internal fun EditorTabBar(
    openTabs: List<EditorTab>,
    activeTabId: String?,
    onSelect: (String) -> Unit,
    onClose: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AiTheme.colors
    // With horizontal scrolling, many tabs overflow sideways instead of being squeezed. The scroll
    // position is remembered across recompositions but belongs to this composable alone.
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .horizontalScroll(rememberScrollState())
            .background(colors.panelAlt),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Tabs are drawn in list order, and each one is followed by a divider, including the last.
        // A null activeTabId highlights no tab.
        for (tab in openTabs) {
            // Tabs are matched by id alone, so two tabs sharing an id would both be drawn as
            // active.
            val isActive = tab.id == activeTabId
            // The active tab takes the canvas color. The pressable area
            // occupies the full 36dp tab height.
            Row(
                modifier = Modifier
                    .height(36.dp)
                    .background(if (isActive) colors.canvas else colors.panelAlt)
                    .seldaroPress(onClick = { onSelect(tab.id) })
                    .padding(start = 10.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Tiny language dot; the active tab is defined by the surface.
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(languageColor(tab.language.orEmpty()))
                )
                Text(
                    tab.title,
                    style = if (isActive) AiTheme.type.bodyStrong else AiTheme.type.body,
                    color = if (isActive) colors.textPrimary else colors.textSecondary,
                    maxLines = 1
                )
                // A dirty tab shows the warning dot in place of the close button, so onClose can
                // only fire for tabs without unsaved changes. The spacer keeps a small gap at the
                // tab's trailing edge.
                if (tab.isDirty) {
                    // Unsaved-changes marker.
                    StatusDot(
                        status = AiStatus.Warning,
                        modifier = Modifier.semantics { contentDescription = "File has unsaved changes" }
                    )
                    Spacer(Modifier.width(AiSpacing.xs))
                } else {
                    // 28dp close button, shown only for tabs without unsaved changes.
                    IconButton(onClick = { onClose(tab.id) }, modifier = Modifier.size(28.dp)) {
                        // The content description includes the tab title, so screen readers can
                        // tell the close buttons apart.
                        Icon(
                            Icons.Default.Close,
                            "Close ${tab.title}",
                            Modifier.size(12.dp),
                            tint = if (isActive) colors.textPrimary else colors.textSecondary
                        )
                    }
                }
            }
            // The 24dp divider is centered inside the 36dp strip, leaving a gap above and below.
            VerticalDivider(
                modifier = Modifier
                    .height(24.dp)
                    .align(Alignment.CenterVertically),
                color = colors.borderSubtle
            )
        }
    }
}

/**
 * Toolbar: save button plus find / wrap / outline toggles, then breadcrumbs
 * (the last three path segments, filename emphasized) and the language chip
 * at the far end. The bar is 36dp high.
 */
@Composable
internal fun EditorToolbar(
    tab: EditorTab?,
    isSaving: Boolean,
    showFind: Boolean,
    wordWrap: Boolean,
    showOutline: Boolean,
    onSave: () -> Unit,
    onToggleFind: () -> Unit,
    onToggleWrap: () -> Unit,
    onToggleOutline: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AiTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(colors.panelAlt)
            .padding(horizontal = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Save is enabled only when the active tab has unsaved changes.
        PrimaryButton(
            text = "Save",
            onClick = onSave,
            modifier = Modifier.semantics { contentDescription = "Save file, Ctrl+S" },
            enabled = tab?.isDirty == true,
            loading = isSaving,
            icon = Icons.Default.Save,
            size = AiButtonSize.Compact
        )
        // The toggles only reflect the flags passed in; the caller must flip its own state in the
        // callbacks, or the highlight never changes.
        ToolbarToggle(
            label = "Find (Ctrl+F)",
            icon = Icons.Default.Search,
            active = showFind,
            onClick = onToggleFind,
            a11yLabel = "Toggle find bar, Ctrl+F"
        )
        // The arguments are positional here: label, icon, active flag, click handler and
        // accessibility label.
        ToolbarToggle("Wrap", Icons.AutoMirrored.Filled.FormatAlignLeft, wordWrap, onToggleWrap, "Toggle word wrap")
        ToolbarToggle("Outline", Icons.Default.AccountTree, showOutline, onToggleOutline, "Toggle outline panel")

        // The weighted spacer takes all leftover width, pushing the breadcrumbs and language chip
        // to the far end.
        Spacer(Modifier.weight(1f))

        // With no tab, only the disabled Save button and the toggles are shown, because
        // tab?.isDirty == true is false for null.
        if (tab != null) {
            // Breadcrumbs — last 3 segments, filename emphasized.
            val segs = tab.fullPath.split("/").filter { it.isNotEmpty() }.takeLast(3)
            // Empty segments are filtered out, so "/src/main/App.kt" yields [src, main, App.kt]
            // and "a/b/c/d.kt" keeps [b, c, d.kt]. An empty path leaves no segments and draws
            // nothing. A separator is drawn before every segment except the first.
            segs.forEachIndexed { i, seg ->
                if (i > 0) Text("\u203A", style = AiTheme.type.caption, color = colors.textTertiary, modifier = Modifier.padding(horizontal = 2.dp))
                // The last segment is the filename and gets the primary text color; the others
                // stay secondary.
                val isLast = i == segs.lastIndex
                Text(
                    seg,
                    style = AiTheme.type.caption,
                    color = if (isLast) colors.textPrimary else colors.textSecondary,
                    maxLines = 1
                )
            }
            // The chip appears only when the tab has a language.
            tab.language?.let { lang ->
                LanguageChip(lang)
            }
        }
    }
}

/**
 * LanguageChip emits a Spacer and a Surface as siblings directly into the caller's layout, so it
 * depends on being called inside a Row to sit horizontally. Its fill is the language color at 15%
 * alpha, with the text in the full color.
 */
@Composable
private fun LanguageChip(language: String) {
    Spacer(Modifier.width(AiSpacing.sm))
    Surface(
        shape = RoundedCornerShape(AiRadius.xs),
        color = languageColor(language).copy(alpha = 0.15f)
    ) {
        Text(
            language,
            style = AiTheme.type.caption,
            color = languageColor(language),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
        )
    }
}

/**
 * Small pill toggle; the active flag gets the accent highlight and border.
 * [mono] switches the label to the code font.
 */
@Composable
internal fun EditorFlagToggle(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    mono: Boolean = false,
    description: String = label
) {
    val colors = AiTheme.colors
    // When active, the toggle gets a 12% accent fill and a 40% accent hairline border. When
    // inactive, it is transparent with the normal border. The content description defaults to the
    // label.
    Surface(
        onClick = onClick,
        modifier = Modifier.height(24.dp).semantics { contentDescription = description },
        shape = RoundedCornerShape(AiRadius.xs),
        color = if (active) colors.accent.copy(alpha = 0.12f) else androidx.compose.ui.graphics.Color.Transparent,
        border = androidx.compose.foundation.BorderStroke(
            AiRadius.hairline,
            if (active) colors.accent.copy(alpha = 0.4f) else colors.border
        )
    ) {
        // The label is always bold; only the font family depends on mono.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            style = (if (mono) AiTheme.type.codeSmall else AiTheme.type.caption)
                .copy(fontWeight = FontWeight.Bold),
            color = if (active) colors.accent else colors.textSecondary
        )
    }
}

/**
 * Compared with EditorFlagToggle, ToolbarToggle adds an icon and a 28dp height but draws no
 * border.
 */
@Composable
private fun ToolbarToggle(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    active: Boolean,
    onClick: () -> Unit,
    a11yLabel: String = label
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.xs)
    // The accessibility label is set on the whole Surface, which is why the inner icon passes a
    // null description.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(28.dp)
            .semantics { contentDescription = a11yLabel },
        shape = shape,
        color = if (active) colors.accent.copy(alpha = 0.12f) else androidx.compose.ui.graphics.Color.Transparent
    ) {
        Row(
            Modifier.padding(horizontal = AiSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and label share the accent tint when active, matching the 12% accent fill
            // behind them.
            Icon(icon, null, Modifier.size(14.dp), tint = if (active) colors.accent else colors.textSecondary)
            Text(label, style = AiTheme.type.caption, color = if (active) colors.accent else colors.textSecondary)
        }
    }
}

/**
 * Status bar: Ln/Col readout, the save state (saving / saved / modified),
 * then file size, language and encoding readouts. Line and column are derived
 * from the selection start in one pass, recomputed only when the caret or
 * the text changes.
 */
@Composable
internal fun EditorStatusBar(
    fieldValue: TextFieldValue,
    language: String?,
    sizeBytes: Int?,
    isDirty: Boolean,
    isSaving: Boolean,
    showSavedFlash: Boolean,
    modifier: Modifier = Modifier
) {
    val colors = AiTheme.colors
    // The key is selection.start plus the text, so the selection end is ignored; for a range
    // selection the readout shows the start.
    val (line, col) = remember(fieldValue.selection.start, fieldValue.text) {
        // Clamping keeps the loop inside the text if the selection start is past its end.
        val pos = fieldValue.selection.start.coerceAtMost(fieldValue.text.length)
        var l = 1; var lastNl = -1
        // Newlines before the caret are counted, and the index of the last one is recorded. This
        // costs one pass over the text up to the caret each time a key changes.
        for (i in 0 until pos) if (fieldValue.text[i] == '\n') { l++; lastNl = i }
        // The column is 1-based. For text "ab\ncd" with the caret at 4, the newline at 2 gives l=2
        // and lastNl=2, so the bar reads Ln 2 Col 2. With the caret at 0 it reads Ln 1 Col 1.
        l to (pos - lastNl)
    }
    Row(
        modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(colors.panelAlt)
            .padding(horizontal = AiSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Ln $line  Col $col", style = AiTheme.type.codeSmall, color = colors.textSecondary)
        // Saving takes priority over the saved flash, which takes priority over the modified
        // state. When none of the three applies, nothing is shown here.
        if (isSaving) {
            // Animated info dot while saving.
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
                StatusDot(AiStatus.Info, Modifier.size(6.dp), pulse = true)
                Text(
                    "Saving\u2026",
                    style = AiTheme.type.caption,
                    color = colors.info.fg,
                    modifier = Modifier.semantics { contentDescription = "Saving file" }
                )
            }
        } else if (showSavedFlash) {
            // Check icon + label.
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Check, null, Modifier.size(10.dp), tint = colors.success.fg)
                Text(
                    "Saved",
                    style = AiTheme.type.caption,
                    color = colors.success.fg,
                    modifier = Modifier.semantics { contentDescription = "File saved" }
                )
            }
        } else if (isDirty) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusDot(
                    AiStatus.Warning,
                    Modifier
                        .size(6.dp)
                        .semantics { contentDescription = "File has unsaved changes" }
                )
                Text("Modified", style = AiTheme.type.caption, color = colors.warning.fg)
            }
        }
        Spacer(Modifier.weight(1f))
        // The size readout is left out when sizeBytes is null.
        if (sizeBytes != null) Text(
            formatFileSize(sizeBytes),
            style = AiTheme.type.codeSmall,
            color = colors.textTertiary
        )
        // This chip uses 12% alpha, while the toolbar chip uses 15%.
        language?.let { lang ->
            Surface(
                shape = RoundedCornerShape(AiRadius.xs),
                color = languageColor(lang).copy(alpha = 0.12f)
            ) {
                Text(
                    lang,
                    style = AiTheme.type.caption,
                    color = languageColor(lang),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                )
            }
        }
        // "UTF-8" is fixed text and is not derived from the file's content.
        Text("UTF-8", style = AiTheme.type.codeSmall, color = colors.textTertiary)
    }
}
