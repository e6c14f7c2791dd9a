/*
 * Shows a dialog for a minted handoff: a resume prompt built from the minted handoff and the
 * packed conversation, a one-tap copy of that prompt, and the handoff URI in a copyable field. The
 * prompt is built once per handoff id and summary, then used by both the scrolling preview and the
 * copy button. A copied flag swaps the button's label and icon, and a keyed effect clears it after
 * COPIED_RESET_MS. The private subtitle helper turns the packed counts into one caption line. Both
 * the outside-dismiss request and the Done button call the caller's onDismiss.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.mcp.HandoffMinted
import com.seldaro.ai.mcp.HandoffPackager
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.components.CopyableField
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay

// How long the "Copied" affordance stays before reverting to the idle label.
private const val COPIED_RESET_MS = 2000L

// A cap on the inline preview so a long resume prompt doesn't push the
// copy controls off-screen; it scrolls internally instead.
private val PREVIEW_MAX_HEIGHT = 220.dp

/**
 * Shows a freshly-minted session handoff: copy a ready-made resume prompt
 * to paste into another agent, plus the handoff URI for an MCP client
 * connected to *this machine*.
 */
@Composable
fun AgentHandoffDialog(
    minted: HandoffMinted,
    packed: HandoffPackager.Packed,
    onDismiss: () -> Unit,
) {
    val copyToClipboard = rememberClipboardCopy()
    // Only the handoff id and packed.summary are keys, so the prompt is rebuilt only when one of
    // those two values changes.
    val resumePrompt = remember(minted.handoff.id, packed.summary) {
        HandoffPackager.resumePrompt(packed, minted.handoff.id, minted.uri)
    }

    var copied by remember { mutableStateOf(false) }
    // Because the effect is keyed on copied, each change restarts it. Setting copied to true waits
    // 2000 ms and then clears it. That change to false relaunches the effect, which then does
    // nothing. A second tap while the flag is still true changes no state, so the timer is not
    // restarted and the label reverts 2000 ms after the first tap. If the dialog leaves
    // composition, the pending delay is cancelled.
    LaunchedEffect(copied) {
        if (copied) {
            delay(COPIED_RESET_MS)
            copied = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Share, contentDescription = null) },
        title = { Text("Hand off this conversation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                Text(
                    "Paste the prompt below into Cursor, Claude Desktop, VS Code or any other " +
                        "assistant. It carries the goal, the files this conversation touched and the " +
                        "recent turns.",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
                Text(
                    packedSubtitle(packed),
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )

                // Preview. Scrolls internally so a long packet can't shove the
                // copy controls below off-screen.
                PanelCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = resumePrompt,
                        modifier = Modifier
                            .heightIn(max = PREVIEW_MAX_HEIGHT)
                            .verticalScroll(rememberScrollState()),
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }

                // One tap copies the whole prompt — the thing the agent pastes.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    // Keyed on the copier and the prompt, so recompositions that only flip copied
                    // keep the same onClick instance. The click writes the clipboard first and
                    // then sets the flag that starts the reset timer.
                    val copyAll = remember(copyToClipboard, resumePrompt) {
                        { copyToClipboard(resumePrompt); copied = true }
                    }
                    // Both the label and the icon come from copied, so they switch together and
                    // revert together.
                    SecondaryButton(
                        text = if (copied) "Copied" else "Copy resume prompt",
                        onClick = copyAll,
                        icon = if (copied) Icons.Default.Check else Icons.Default.ContentCopy,
                    )
                }

                // This field shows minted.uri on its own, separate from the prompt copy above.
                CopyableField(
                    value = minted.uri,
                    label = "Handoff URI \u2014 for a client connected to this machine's MCP server",
                )

                Text(
                    "The URI stays claimable for about 15 minutes and never leaves this machine.",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textTertiary,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Done") }
        },
    )
}

/**
 * Builds the caption under the intro text. For example, 3 turns included, 2 dropped and 1 file
 * give "Carrying 3 turns and 1 file(s), 2 older turn(s) trimmed." Zero turns and no files give
 * "Carrying no turns and no files."
 */
private fun packedSubtitle(packed: HandoffPackager.Packed): String {
    // Zero and one get their own wording, and every other count falls through to the plain number,
    // including any negative value.
    val turns = when (packed.turnsIncluded) {
        0 -> "no turns"
        1 -> "1 turn"
        else -> "${packed.turnsIncluded} turns"
    }
    // The trimmed note appears only when turnsDropped is positive, and it is placed after the
    // files part.
    val dropped = if (packed.turnsDropped > 0) ", ${packed.turnsDropped} older turn(s) trimmed" else ""
    val files = if (packed.files.isEmpty()) "no files" else "${packed.files.size} file(s)"
    return "Carrying $turns and $files$dropped."
}
