package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

/**
 * One-line license notice for a model, with separate wording for UNKNOWN that points ahead to the
 * confirmation step.
 */
@Composable
private fun LicenseLine(license: ModelLicense) {
    val c = AiTheme.colors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AiRadius.md),
        color = c.panelAlt,
        border = BorderStroke(AiRadius.hairline, c.borderSubtle),
    ) {
        Text(
            when (license) {
                ModelLicense.UNKNOWN -> "License: not declared by the publisher. You will be asked " +
                    "to confirm before installing."
                else -> "License: ${license.display} — as declared by the source, not reviewed by Brightfold."
            },
            modifier = Modifier.padding(AiSpacing.md),
            color = c.textSecondary,
            style = AiTheme.type.caption,
        )
    }
}

/**
 * The license gate. Names the license, offers the source's own text, and accepts an
 * [ModelLicense.UNKNOWN] license only after a second, explicit confirmation.
 */
@Composable
private fun LicenseGateDialog(
    gate: ModelCatalogViewModel.LicenseGate,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val unknown = gate.license == ModelLicense.UNKNOWN
    // Keyed on gate, so both boxes reset to unchecked whenever a different gate is shown; consent
    // given for one model never carries over to the next.
    var acknowledged by remember(gate) { mutableStateOf(false) }
    var takeResponsibility by remember(gate) { mutableStateOf(false) }
    // A declared license needs only the first box, while UNKNOWN needs both. For example, with
    // UNKNOWN, acknowledged = true and takeResponsibility = false keeps the accept button
    // disabled.
    val canAccept = acknowledged && (!unknown || takeResponsibility)

    // Tapping outside the dialog and pressing Cancel both go to onDismiss. onAccept fires only
    // from the accept button, which stays disabled until canAccept holds.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton("Accept and download", onClick = onAccept, enabled = canAccept)
        },
        dismissButton = { GhostButton("Cancel", onClick = onDismiss) },
        title = {
            Text(
                if (unknown) "No license declared" else "Accept ${gate.license.display}",
                style = AiTheme.type.title,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    if (unknown) {
                        "${gate.entry.displayName} does not declare a license. Brightfold has not " +
                            "reviewed these weights and cannot tell you what you may do with their output."
                    } else {
                        "${gate.entry.displayName} is distributed under ${gate.license.display}, as declared " +
                            "by the source. Brightfold has not reviewed it."
                    },
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )
                // The link button appears only when the license carries a URL.
                gate.license.url?.let { url ->
                    GhostButton("Read the license", onClick = { uriHandler.openUri(url) })
                }
                CheckRow(
                    checked = acknowledged,
                    onCheckedChange = { acknowledged = it },
                    label = if (unknown) {
                        "I understand no license terms were provided with these weights."
                    } else {
                        "I have read and accept the license for this model."
                    },
                )
                // The second box appears only for UNKNOWN. For other licenses takeResponsibility
                // stays false, but canAccept ignores it then.
                if (unknown) {
                    CheckRow(
                        checked = takeResponsibility,
                        onCheckedChange = { takeResponsibility = it },
                        label = "I accept responsibility for how I use them. This will be asked every time.",
                    )
                }
                // Shown only when the gate says this answer cannot be stored.
                if (!gate.rememberable) {
                    Text(
                        "This answer is not remembered.",
                        color = AiTheme.colors.textTertiary,
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        },
    )
}
