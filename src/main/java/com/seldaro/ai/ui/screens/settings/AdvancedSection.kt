/*
 * Renders a settings card that lists every McpProtocolVersion entry as a radio row and sends the
 * user's pick back through SettingsViewModel. The view model's mcpProtocolVersion flow is
 * collected as Compose state, so once setMcpProtocolVersion makes that flow emit a new value, the
 * rows recompose and the selection moves. Rows appear in the enum's declaration order.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.McpProtocolVersion
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SettingsViewModel
import com.seldaro.ui.component.premium.seldaroPress
import org.koin.compose.viewmodel.koinViewModel

/**
 * Lets the user pick the MCP protocol version advertised to connected MCP clients.
 */
@Composable
fun McpProtocolVersionSection(modifier: Modifier = Modifier) {
    // koinViewModel resolves the view model for the current ViewModelStoreOwner, so other settings
    // composables under the same owner share this instance and its state.
    val viewModel: SettingsViewModel = koinViewModel()
    // collectAsState starts from the flow's current value and triggers recomposition on each new
    // emission.
    val current by viewModel.mcpProtocolVersion.collectAsState()
    PanelCard(modifier = modifier.fillMaxWidth(), title = "MCP Protocol") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                "Wire-protocol version advertised to connected MCP clients via the " +
                    "Server-MCP-Version response header. Most users should leave this " +
                    "on the default; switch only if a specific client requires it.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // One row per enum constant; isSelected compares by equality, so at most one row shows
            // as selected at a time.
            McpProtocolVersion.entries.forEach { entry ->
                val isSelected = current == entry
                // The whole row is pressable as well as the radio button, so tapping the text also
                // selects. Both paths call the same setter, and tapping the already selected entry
                // calls it again with the same value.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .seldaroPress(onClick = { viewModel.setMcpProtocolVersion(entry) })
                        .padding(vertical = AiSpacing.xs + 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    RadioButton(
                        selected = isSelected,
                        onClick = { viewModel.setMcpProtocolVersion(entry) },
                    )
                    // weight(1f) gives the text column the width left after the radio button, so
                    // long descriptions wrap instead of widening the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            entry.label,
                            style = AiTheme.type.body,
                            color = AiTheme.colors.textPrimary,
                        )
                        Text(
                            entry.description,
                            style = AiTheme.type.caption,
                            color = AiTheme.colors.textSecondary,
                        )
                        // Literal wire value, shown in the code text style.
                        Text(
                            "wire: ${entry.wire}",
                            style = AiTheme.type.codeSmall,
                            color = AiTheme.colors.textTertiary,
                        )
                    }
                }
            }
        }
    }
}
