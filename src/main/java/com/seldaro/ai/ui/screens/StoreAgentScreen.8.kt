package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.commerce.ProvisionResult
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlin.collections.take

// Shows a newly provisioned agent's key once, together with the scopes it was granted.
@Composable
private fun OneTimeKeyCard(result: ProvisionResult) {
    // With a blank key the card renders nothing at all, not even the activation heading, so there
    // is never an empty key field to copy.
    if (result.agentApiKey.isBlank()) return
    PanelCard(contentPadding = PaddingValues(AiSpacing.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.success.fg,
                )
                Text("Agent activated", color = AiTheme.colors.textPrimary, style = AiTheme.type.heading)
            }
            Text(
                "Here's your agent's key. It's shown ONCE — copy it now if you need it elsewhere. It carries only the conservative scopes above, never money-write.",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
            // The key is passed with secret set, since this card is its only display.
            CopyableField(
                value = result.agentApiKey,
                label = "Agent API key (shown once)",
                secret = true,
            )
            // The label is shown only when at least one scope exists, so an empty list leaves no
            // bare heading.
            if (result.scopesGranted.isNotEmpty()) {
                SectionLabel("Scopes granted")
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.Top) {
                    // Only the first six scopes get a pill, and any beyond that are not listed, so
                    // this Row stays a single unwrapped line.
                    result.scopesGranted.take(6).forEach { s ->
                        StatusPill(s, AiStatus.Info)
                    }
                }
            }
        }
    }
}
