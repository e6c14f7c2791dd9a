/*
 * Shows a licence prompt, one model at a time, for models waiting on a licence decision before
 * download. The host collects the controller's pending gate list and shows only its head, passing
 * on how many others are waiting. Accept, Skip and dismissing the dialog are all sent back to the
 * controller by the entry id. The dialog keeps its checkbox ticks in local state tied to the gate
 * shown, and those ticks decide whether the install button is enabled.
 */
package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.ModelLicenseGate
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The pre-download licence prompt for bundled-catalogue models.
 *
 * Being on a list is not a licence review, so the copy never implies one, and a model with no
 * declared licence at all is never described as good to go.
 */
@Composable
fun CuratedLicenseGateHost(controller: ModelDownloadController) {
    // The list is collected as Compose state, so any change the controller emits recomposes the
    // host, and the dialog then shows the new head.
    val pending by controller.licenseGates.collectAsState()
    // An empty list returns before anything is drawn, so no dialog appears. The rest of the queue
    // is only counted, never shown.
    val gate = pending.firstOrNull() ?: return
    // With three pending gates, the first is shown and remaining is 2.
    CuratedLicenseGateDialog(
        gate = gate,
        remaining = pending.size - 1,
        onAccept = { controller.acceptLicense(gate.entry.id) },
        onDecline = { controller.declineLicense(gate.entry.id) },
    )
}

@Composable
private fun CuratedLicenseGateDialog(
    gate: ModelLicenseGate,
    remaining: Int,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // Only the UNKNOWN value counts as undeclared. Every other licence takes the single-checkbox
    // path.
    val unknown = gate.license == ModelLicense.UNKNOWN
    // For an unknown licence both boxes must be ticked before "Accept" is enabled.
    val terms = remember(gate) { mutableStateOf(false) }
    val responsibility = remember(gate) { mutableStateOf(false) }
    // For a declared licence, the responsibility box is never drawn, and its value is ignored.
    val canAccept = if (unknown) terms.value && responsibility.value else terms.value

    // Dismissing the dialog from outside calls the same callback as Skip, so it counts as
    // declining.
    AlertDialog(
        onDismissRequest = onDecline,
        title = {
            Text(
                text = if (unknown) "No licence declared" else "Accept ${gate.license.display}",
                style = AiTheme.type.title,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    text = if (unknown) {
                        "${gate.entry.displayName} ships in the bundled catalogue, but the repository it is fetched " +
                            "from declares no licence. Being on our list is not a review of its terms — we do not know " +
                            "what you may do with its output."
                    } else {
                        "${gate.entry.displayName} is distributed under ${gate.license.display}. " +
                            "Being in the bundled catalogue is not a grant of rights, and it is not a legal review: " +
                            "read the terms and decide for yourself."
                    },
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
                Text(
                    text = "${formatBytes(gate.entry.sizeBytes)} download · installs to this machine only · " +
                        "nothing is sent anywhere.",
                    style = AiTheme.type.codeSmall,
                    color = AiTheme.colors.textTertiary,
                )
                // A licence link appears only when the licence supplies a URL.
                gate.license.url?.let { licenseUrl ->
                    GhostButton("Read the licence", onClick = { uriHandler.openUri(licenseUrl) })
                }
                // The repository link is a fallback, shown only when there is no licence URL. If
                // both URLs are null, no link is offered.
                if (gate.license.url == null) {
                    gate.entry.sourceUrl?.let { sourceUrl ->
                        GhostButton("Open the repository", onClick = { uriHandler.openUri(sourceUrl) })
                    }
                }
                LicenseCheckRow(
                    checked = terms.value,
                    onCheckedChange = { terms.value = it },
                    label = if (unknown) {
                        "I understand no licence terms were provided with these weights."
                    } else {
                        "I have read and accept the licence for this model."
                    },
                )
                // This second box exists only for the unknown case, which is why canAccept checks
                // it only there.
                if (unknown) {
                    LicenseCheckRow(
                        checked = responsibility.value,
                        onCheckedChange = { responsibility.value = it },
                        label = "I accept responsibility for how I use them. This will be asked every time.",
                    )
                }
                // Shown whenever the gate is marked not rememberable, whatever the licence.
                if (!gate.rememberable) {
                    Text(
                        text = "This answer is not remembered.",
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textTertiary,
                    )
                }
                if (remaining > 0) {
                    // A remaining count of 1 reads "1 more model needs", and 2 reads "2 more
                    // models need".
                    Text(
                        text = "$remaining more model${if (remaining == 1) " needs" else "s need"} a decision after this one.",
                        style = AiTheme.type.codeSmall,
                        color = AiTheme.colors.textTertiary,
                    )
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "Accept and install",
                onClick = onAccept,
                enabled = canAccept,
            )
        },
        dismissButton = {
            GhostButton("Skip", onClick = onDecline)
        },
    )
}

/**
 * Stateless row: the caller owns the checked value and updates it in onCheckedChange.
 */
@Composable
private fun LicenseCheckRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
) {
    // Merging descendants with the label as content description makes accessibility services read
    // the row as one element named by its label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { this.contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // Only the checkbox toggles. The row has no click handler, so tapping the label does
        // nothing.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        // Clearing the text's own semantics stops the label being announced a second time inside
        // the merged row.
        Text(
            text = label,
            style = AiTheme.type.caption,
            color = AiTheme.colors.textPrimary,
            modifier = Modifier.weight(1f).clearAndSetSemantics {},
        )
    }
}
