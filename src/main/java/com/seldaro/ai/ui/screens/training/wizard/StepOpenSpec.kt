/*
 * Shows the wizard step where an existing training spec is opened from pasted text, a picked file
 * or a dropped file, and passes each to the view model. Pasted text lives only in local remembered
 * state until the open button hands it to openSpecText. A picked file goes to openSpecFile and a
 * dropped path to openSpecPath. Issues from the wizard state are listed under the card.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.training.IssueList
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardUiState

/**
 * Opening step: paste, choose, or drop an existing spec JSON. The file button is shown
 * only when [canPickFiles]; [canDrop] is handed to the drop target. The paste field is always shown.
 */
@Composable
fun StepOpenSpec(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    canPickFiles: Boolean,
    canDrop: Boolean,
) {
    // Kept by remember only while this step stays in composition, so typed text is lost once the
    // step leaves the screen.
    var specText by remember { mutableStateOf("" ) }
    // Opens the first dropped file whose name ends in .json.
    val onDrop: (List<String>) -> Unit = { paths ->
        paths.firstOrNull { it.lowercase().endsWith(".json") }?.let(vm::openSpecPath)
    }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Text(
            "Already have a spec? Paste it, choose the file, or drop it here. It opens at Review, where every field stays editable. Or skip this step to build one.",
            color = AiTheme.colors.textSecondary, style = AiTheme.type.body,
        )
        // The drop target wraps the whole card, so a drop over the text field also counts. A drop
        // with no .json path, or with no paths at all, does nothing.
        PanelCard(modifier = Modifier.fillMaxWidth().externalFileDropTarget(canDrop, onDrop)) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // The field starts six lines tall and grows up to sixteen lines before its content
                // scrolls.
                OutlinedTextField(
                    value = specText, onValueChange = { specText = it },
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.spec.text"),
                    placeholder = { Text("Paste a training spec JSON", color = AiTheme.colors.textTertiary) },
                    textStyle = AiTheme.type.code,
                    maxLines = 16,
                    minLines = 6,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.Top) {
                    // Disabled while the text is empty or only whitespace, so this button never
                    // sends blank text to openSpecText.
                    PrimaryButton("Open at Review",
                        onClick = { vm.openSpecText(specText) },
                        enabled = specText.isNotBlank(),
                        modifier = Modifier.testTag("ai.training.spec.open"))
                    // When file picking is unavailable, the row holds only the open button.
                    if (canPickFiles) {
                        SecondaryButton("Import spec JSON…", icon = Icons.Default.FileOpen,
                            onClick = vm::openSpecFile)
                    }
                }
            }
        }
        // With no issues nothing is drawn here, so no empty space is left under the card.
        if (state.openIssues.isNotEmpty()) IssueList(state.openIssues)
    }
}
