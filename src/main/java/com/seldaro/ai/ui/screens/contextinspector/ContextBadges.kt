package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Matching is exact and case-sensitive: only "SESSION", "PROJECT" and "GLOBAL" get a colour, so
 * lowercase or unknown scopes render Neutral.
 */
fun scopeStatus(scope: String): AiStatus = when (scope) {
    "SESSION" -> AiStatus.Info
    "PROJECT" -> AiStatus.Success
    "GLOBAL" -> AiStatus.Warning
    else -> AiStatus.Neutral
}

/** Scope of an entry (global / project / session), coloured by its status. */
@Composable fun ScopeBadge(scope: String, modifier: Modifier = Modifier) {
    // The scope text is shown exactly as passed; only its colour comes from scopeStatus.
    StatusPill(scope, scopeStatus(scope), modifier)
}

/** The category of an entry, shown as a quiet neutral badge. */
@Composable fun CategoryBadge(category: String, modifier: Modifier = Modifier) {
    StatusPill(category, AiStatus.Neutral, modifier)
}

/** A label chip for an entity name. */
@Composable fun EntityChipLabel(name: String, modifier: Modifier = Modifier) {
    StatusPill(name, AiStatus.Info, modifier)
}

/** A single read-only entry tag. */
@Composable fun TagChip(tag: String, modifier: Modifier = Modifier) {
    val c = AiTheme.colors
    // A plain bordered surface with no click handler, so the tag cannot be toggled from here.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(AiRadius.xs),
        color = c.panelAlt,
        border = BorderStroke(AiRadius.hairline, c.borderSubtle),
    ) {
        Text(
            tag,
            color = c.textSecondary,
            style = AiTheme.type.caption,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
