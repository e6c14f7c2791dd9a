/*
 * Renders a settings panel with two irreversible actions, each gated twice before its callback
 * fires. DangerActionBlock holds no state: it shows a checkbox and a button that is enabled only
 * while the box is ticked, and reports taps upward. DangerZoneSection owns four flags, one
 * checkbox flag and one dialog flag per action. Ticking a box enables its button, pressing the
 * button opens the matching AlertDialog, and only that dialog's confirm button calls onClearIndex
 * or onResetSettings. Confirming also unticks the box, so every later run needs the full sequence
 * again.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Danger Zone — permanent destructive actions with double-confirmation.
 *
 * Two actions:
 *   1. Clear Search Index — invokes [onClearIndex].
 *   2. Reset All Settings — invokes [onResetSettings].
 *
 * Each action requires:
 *   - A checkbox "I understand this is permanent" to unlock the button
 *   - A confirmation AlertDialog whose confirm button runs the action
 */
@Composable
fun DangerZoneSection(
    onClearIndex: () -> Unit,
    onResetSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The two checkbox flags are kept apart so that ticking one action never unlocks the other.
    // Both start false, so both buttons are disabled on first composition. They use plain
    // remember, so they return to false whenever the section leaves composition.
    var clearConfirmed by remember { mutableStateOf(false) }
    var resetConfirmed by remember { mutableStateOf(false) }
    // The dialog flags are set only by the block buttons. Each is cleared by its dialog's confirm
    // button, its Cancel button or a dismissal.
    var showClearDialog by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }

    // The dialogs are composed outside this card, after it, so they show only while their flag is
    // true.
    PanelCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Text(
                text = "These actions are permanent. There is no undo.",
                color = AiTheme.colors.danger.fg,
                style = AiTheme.type.caption
            )

            // ── Clear Index ──────────────────────────────────────────────────
            DangerActionBlock(
                title = "Clear search index",
                description = "Deletes all indexed files, symbols, and chunks. " +
                    "You will need to re-index every directory.",
                buttonText = "Clear index",
                confirmed = clearConfirmed,
                onConfirmedChange = { clearConfirmed = it },
                onAction = { showClearDialog = true }
            )

            HorizontalDivider(
                color = AiTheme.colors.borderSubtle
            )

            // ── Reset Settings ───────────────────────────────────────────────
            DangerActionBlock(
                title = "Reset all settings",
                description = "Removes every API key from secure storage " +
                    "and regenerates the MCP bearer token.",
                buttonText = "Reset settings",
                confirmed = resetConfirmed,
                onConfirmedChange = { resetConfirmed = it },
                onAction = { showResetDialog = true }
            )
        }
    }

    // ── Clear Index confirmation dialog ──────────────────────────────────────
    if (showClearDialog) {
        // Dismissing by tapping outside or pressing back does the same as Cancel: it only hides
        // the dialog and leaves the checkbox ticked, so pressing the button again reopens the
        // dialog at once. Confirming closes the dialog and unticks the box before it calls the
        // callback, so the action is locked again for its next use.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                DangerButton(
                    text = "Clear index",
                    onClick = {
                        showClearDialog = false
                        clearConfirmed = false
                        onClearIndex()
                    }
                )
            },
            dismissButton = {
                GhostButton(
                    text = "Cancel",
                    onClick = { showClearDialog = false }
                )
            },
            icon = { Text(text = "⚠") },
            title = { Text(text = "Clear search index?") },
            text = { Text(text = "This deletes all indexed data and cannot be undone.") }
        )
    }

    // ── Reset Settings confirmation dialog ───────────────────────────────────
    if (showResetDialog) {
        // This dialog works like the clear dialog, with the reset flags and onResetSettings in the
        // same order.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                DangerButton(
                    text = "Reset settings",
                    onClick = {
                        showResetDialog = false
                        resetConfirmed = false
                        onResetSettings()
                    }
                )
            },
            dismissButton = {
                GhostButton(
                    text = "Cancel",
                    onClick = { showResetDialog = false }
                )
            },
            icon = { Text(text = "⚠") },
            title = { Text(text = "Reset all settings?") },
            text = { Text(text = "This removes all stored settings and cannot be undone.") }
        )
    }
}

/**
 * A single actionable danger section with title, description, confirmation checkbox,
 * and the trigger button.
 */
@Composable
private fun DangerActionBlock(
    title: String,
    description: String,
    buttonText: String,
    confirmed: Boolean,
    onConfirmedChange: (Boolean) -> Unit,
    onAction: () -> Unit
) {
    // The caller supplies confirmed and receives changes through onConfirmedChange, so the
    // caller's flag is the single source of truth.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text(
            text = title,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.bodyStrong
        )
        Text(
            text = description,
            color = AiTheme.colors.textSecondary,
            style = AiTheme.type.caption
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box only shows the confirmed value. A tap passes the new value to
            // onConfirmedChange, and the tick appears only once the caller stores it and
            // recomposes.
            Checkbox(checked = confirmed, onCheckedChange = onConfirmedChange)
            Text(
                text = "I understand this is permanent",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption
            )
        }

        // Because enabled follows confirmed, onAction cannot fire while the box is unticked.
        DangerButton(
            text = buttonText,
            onClick = onAction,
            enabled = confirmed
        )
    }
}
