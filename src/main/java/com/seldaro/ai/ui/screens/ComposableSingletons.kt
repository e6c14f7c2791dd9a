/*
 * Holds fixed icons, labels, placeholders and button contents as composable lambdas in an object's
 * vals, so each is built once when the object initialises and is then reused. None reads outside
 * state: each draws only constant strings, icons and theme styles. A caller that passes one as a
 * slot argument therefore hands over the same instance on every recomposition. Lambdas with a
 * RowScope or BoxScope receiver fit slots that supply that receiver, and the rest fit plain slots.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

// Capture-free composable lambdas shared by AgentSessionScreen.
object AgentSessionScreenLambdas {
    /**
     * The null content description makes this icon decorative, so screen readers skip it; 14dp
     * matches the other small inline icons here.
     */
    internal val folderOpenIcon: @Composable () -> Unit =
        { Icon(Icons.Default.FolderOpen, null, Modifier.size(14.dp)) }
    internal val dropdownArrowIcon: @Composable () -> Unit =
        { Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(14.dp)) }
    /**
     * Unlike checkIcon, this one carries a description, so its checked state is announced to
     * screen readers.
     */
    internal val currentScopeCheckIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Check, "Current scope", Modifier.size(16.dp)) }
    /**
     * The caption style keeps this empty-state hint smaller than ordinary list text.
     */
    internal val noIndexedProjectsText: @Composable () -> Unit =
        { Text("No indexed projects", style = AiTheme.type.caption) }
    /**
     * This is the 16dp undescribed sibling of currentScopeCheckIcon, for rows whose state is
     * announced some other way.
     */
    internal val checkIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Check, null, Modifier.size(16.dp)) }
    /**
     * The escape is a single ellipsis character, not three dots.
     */
    internal val addProjectText: @Composable () -> Unit =
        { Text("Add a project\u2026") }
    internal val addIcon: @Composable () -> Unit =
        { Icon(Icons.Default.Add, null, Modifier.size(16.dp)) }
    internal val autoAwesomeIcon: @Composable () -> Unit =
        { Icon(Icons.Default.AutoAwesome, null, Modifier.size(14.dp)) }
    /**
     * The escape is a single em dash character; the text points the user to Settings because the
     * model list is empty.
     */
    internal val noModelsText: @Composable () -> Unit =
        { Text("No models \u2014 set an API key in Settings", style = AiTheme.type.caption) }
    /**
     * The RowScope receiver lets this fill a row-based slot, which lays out the 14dp icon, a 4dp
     * gap and the caption text side by side.
     */
    internal val stopButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Default.Stop, null, Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text("Stop", style = AiTheme.type.caption)
        }
    /**
     * Same layout as stopButtonContent, so swapping the two keeps the button's size steady.
     */
    internal val continueButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Default.PlayArrow, null, Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text("Continue", style = AiTheme.type.caption)
        }
    internal val rejectAllButtonContent: @Composable RowScope.() -> Unit =
        { Text("Reject all", style = AiTheme.type.caption) }
    /**
     * Placeholders use Material bodySmall rather than AiTheme caption, so their look follows the
     * Material theme.
     */
    internal val instructionPlaceholder: @Composable () -> Unit =
        {
            Text(
                "e.g. add KDoc to every public function",
                style = MaterialTheme.typography.bodySmall
            )
        }
    /**
     * With no style given, Text takes the ambient LocalTextStyle of the slot it sits in.
     */
    internal val generateDiffButtonContent: @Composable RowScope.() -> Unit =
        { Text("Generate diff") }
    /**
     * Unlike cancelRevisionButtonContent, this one has no caption style, so the two Cancel buttons
     * can differ in size.
     */
    internal val cancelInstructionButtonContent: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val generalAgentText: @Composable () -> Unit =
        { Text("General") }
    internal val approvePlanButtonContent: @Composable RowScope.() -> Unit =
        { Text("Approve plan", style = AiTheme.type.caption) }
    internal val rejectButtonContent: @Composable RowScope.() -> Unit =
        { Text("Reject", style = AiTheme.type.caption) }
    internal val revisionPlaceholder: @Composable () -> Unit =
        {
            Text(
                "What needs to change?",
                style = MaterialTheme.typography.bodySmall
            )
        }
    internal val sendButtonContent: @Composable RowScope.() -> Unit =
        { Text("Send", style = AiTheme.type.caption) }
    internal val cancelRevisionButtonContent: @Composable RowScope.() -> Unit =
        { Text("Cancel", style = AiTheme.type.caption) }
    /**
     * Tab icons have no size modifier, so they fall back to Icon's default size, and each carries
     * a description for accessibility.
     */
    internal val filesTabIcon: @Composable () -> Unit =
        { Icon(Icons.Default.FolderOpen, "Files") }
    internal val filesTabLabel: @Composable () -> Unit =
        { Text("Files", style = AiTheme.type.overline) }
    /**
     * Only this tab icon has a BoxScope receiver, so it fits only slots whose content runs inside
     * a Box.
     */
    internal val editorTabIcon: @Composable BoxScope.() -> Unit =
        { Icon(Icons.Default.Code, "Editor") }
    internal val editorTabLabel: @Composable () -> Unit =
        { Text("Editor", style = AiTheme.type.overline) }
    internal val chatTabIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.Chat, "Chat") }
    /**
     * All three tab labels use the overline style, so they stay the same size as one another.
     */
    internal val chatTabLabel: @Composable () -> Unit =
        { Text("Chat", style = AiTheme.type.overline) }
}
