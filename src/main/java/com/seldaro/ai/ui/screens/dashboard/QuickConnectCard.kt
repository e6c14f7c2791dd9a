/*
 * Renders a dashboard card with the fixed local server URL and the bearer token a user pastes into
 * an AI client, plus one-tap connect buttons. While the token is null, a spinner placeholder
 * stands in for the token field, and a timed effect raises a warning flag after 30 seconds. A
 * non-null token swaps in a copyable field and clears the warning. The caller owns the token and
 * passes it in again once it exists; the card itself holds only the warning flag.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.screens.McpConnectButtonsRow
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay

@Composable
fun QuickConnectCard(
    bearerToken: String?,
    onOpenSetupGuide: () -> Unit,
) {
    // Show a "generation slow" hint after 30 s if the token is still null.
    var slowTokenWarning by remember { mutableStateOf(false) }
    // Keyed on bearerToken, so each change cancels the pending delay and restarts the effect; e.g.
    // null, then "abc" after 10 s, cancels the timer and the warning never appears.
    LaunchedEffect(bearerToken) {
        // Reset first so a warning raised for an earlier null token disappears as soon as the key
        // changes.
        slowTokenWarning = false
        if (bearerToken == null) {
            delay(30_000L)
            slowTokenWarning = true
        }
    }
    // The URL is fixed, so unlike the token it never waits on generation and its field shows at
    // once.
    val urlValue = "http://localhost:19281/"
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "Connect your AI client in 30 seconds",
        titleTrailing = {
            GhostButton(
                "Setup guide →",
                onClick = onOpenSetupGuide,
                size = AiButtonSize.Compact,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            Text(
                "Copy the URL and token, paste them into Claude, Cursor, or Zed.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            CopyableField(
                value = urlValue,
                label = "MCP Server URL",
            )
            // The null check smart-casts the token, letting it be passed as a non-null String.
            if (bearerToken != null) {
                CopyableField(
                    value = bearerToken,
                    label = "Bearer Token",
                )
            } else {
                QuickConnectField(
                    label = "Bearer Token",
                    placeholder = "Generating on first launch…",
                )
            }
            // Shown under the token field, and cleared again by the effect as soon as a token
            // arrives.
            if (slowTokenWarning) {
                Text(
                    "Token generation slow — check Settings → MCP.",
                    color = AiTheme.colors.danger.fg,
                    style = AiTheme.type.caption,
                )
            }
            // One-tap connect buttons.
            McpConnectButtonsRow(bearerToken = bearerToken)
        }
    }
}

/**
 * A non-interactive pending field: a caption label above a bordered box holding a small spinner
 * and one line of placeholder text, with nothing to copy.
 */
@Composable
fun QuickConnectField(
    label: String,
    placeholder: String,
) {
    val colors = AiTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text(label, color = colors.textSecondary, style = AiTheme.type.caption)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(AiRadius.sm),
            color = colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, colors.border),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no progress value the spinner is indeterminate, so it animates for as long
                // as this field stays in composition.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
                // maxLines = 1 keeps the box one row high; a longer placeholder is cut off rather
                // than wrapped.
                Text(
                    placeholder,
                    color = colors.textSecondary,
                    style = AiTheme.type.code,
                    maxLines = 1,
                )
            }
        }
    }
}
