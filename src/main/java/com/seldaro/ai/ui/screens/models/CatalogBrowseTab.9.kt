package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

@Composable
internal fun acceptInstallButton(onAccept: () -> Unit, enabled: Boolean) = PrimaryButton(
    "Accept and install",
    onClick = onAccept, enabled = enabled,
)

@Composable
internal fun cancelButtonContent(onCancel: () -> Unit) { GhostButton("Cancel", onClick = onCancel) }

// ----------------------------- browse tab -----------------------------------

// The whole row is announced as one element labelled by the text; the text itself is hidden
// from accessibility so the label is not read twice.
@Composable
private fun CheckRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) = Row(
    modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = label },
    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    verticalAlignment = Alignment.CenterVertically,
) {
    Checkbox(checked = checked, onCheckedChange = onCheckedChange)
    Text(label, color = AiTheme.colors.textPrimary, style = AiTheme.type.caption,
            modifier = Modifier.weight(1f).clearAndSetSemantics {})
}

/**
 * Zero and negative sizes both show "0 MB". At 1 GiB and above, sizes show as GiB truncated to one
 * decimal: 1610612736 bytes gives "1.5 GB", and 1.99 GiB gives "1.9 GB".
 */
fun formatBytes(bytes: Long): String = when {
    bytes <= 0 -> "0 MB"
    bytes >= 1024L * 1024L * 1024L -> {
        val gb = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        val tenths = (gb * 10.0).toLong()
        "${tenths / 10}.${tenths % 10} GB"
    }
    else -> "${bytes / (1024 * 1024)} MB"
}

/**
 * Each reader returns State.value, so calling one during composition subscribes that scope to
 * recompose when the state changes.
 */
private fun readSearch(state: State<String>): String = state.value
private fun readTask(state: State<ModelTask?>): ModelTask? = state.value
private fun readBrowse(state: State<ModelCatalogViewModel.BrowseState>): ModelCatalogViewModel.BrowseState = state.value
private fun readSelection(state: State<ModelCatalogViewModel.SelectionState>): ModelCatalogViewModel.SelectionState = state.value
private fun readLicenseGate(state: State<ModelCatalogViewModel.LicenseGate?>): ModelCatalogViewModel.LicenseGate? = state.value

internal fun readStates(state: State<Map<String, ModelLifecycleState>>) = state.value
internal fun readPullStates(state: State<Map<String, ModelCatalogViewModel.ManagedPullState>>) = state.value
