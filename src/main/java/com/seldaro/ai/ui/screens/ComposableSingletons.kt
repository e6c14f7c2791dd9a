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
     * Null content descriptions mark these icons as decorative, so screen readers skip them; keep
     * null only where a text label sits beside the icon.
     */
    internal val `lambda$-2119765142`: @Composable () -> Unit =
        { Icon(Icons.Default.FolderOpen, null, Modifier.size(14.dp)) }
    internal val `lambda$1057021641`: @Composable () -> Unit =
        { Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(14.dp)) }
    /**
     * Unlike the check at 38, this one carries a description, so its checked state is announced to
     * screen readers.
     */
    internal val `lambda$1544795123`: @Composable () -> Unit =
        { Icon(Icons.Default.Check, "Current scope", Modifier.size(16.dp)) }
    internal val `lambda$1711088966`: @Composable () -> Unit =
        { Text("No indexed projects", style = AiTheme.type.caption) }
    internal val `lambda$1903537314`: @Composable () -> Unit =
        { Icon(Icons.Default.Check, null, Modifier.size(16.dp)) }
    /**
     * The escape is a single ellipsis character, not three dots.
     */
    internal val `lambda$2017588514`: @Composable () -> Unit =
        { Text("Add a project\u2026") }
    internal val `lambda$583698917`: @Composable () -> Unit =
        { Icon(Icons.Default.Add, null, Modifier.size(16.dp)) }
    internal val `lambda$-1770175408`: @Composable () -> Unit =
        { Icon(Icons.Default.AutoAwesome, null, Modifier.size(14.dp)) }
    internal val `lambda$2016024879`: @Composable () -> Unit =
        { Text("No models \u2014 set an API key in Settings", style = AiTheme.type.caption) }
    /**
     * The RowScope receiver lets these lambdas fill Row-scoped content slots directly; changing it
     * to a plain lambda breaks callers that pass them there.
     */
    internal val `lambda$2130082681`: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Default.Stop, null, Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text("Stop", style = AiTheme.type.caption)
        }
    internal val `lambda$1501961872`: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Default.PlayArrow, null, Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            Text("Continue", style = AiTheme.type.caption)
        }
    internal val `lambda$942059170`: @Composable RowScope.() -> Unit =
        { Text("Reject all", style = AiTheme.type.caption) }
    internal val `lambda$789085000`: @Composable () -> Unit =
        {
            Text(
                "e.g. add KDoc to every public function",
                style = MaterialTheme.typography.bodySmall
            )
        }
    internal val `lambda$1693080017`: @Composable RowScope.() -> Unit =
        { Text("Generate diff") }
    internal val `lambda$1537099475`: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val `lambda$152793008`: @Composable () -> Unit =
        { Text("General") }
    internal val `lambda$1513838807`: @Composable RowScope.() -> Unit =
        { Text("Approve plan", style = AiTheme.type.caption) }
    internal val `lambda$-2024180519`: @Composable RowScope.() -> Unit =
        { Text("Reject", style = AiTheme.type.caption) }
    internal val `lambda$-1653517819`: @Composable () -> Unit =
        {
            Text(
                "What needs to change?",
                style = MaterialTheme.typography.bodySmall
            )
        }
    internal val `lambda$-1944997664`: @Composable RowScope.() -> Unit =
        { Text("Send", style = AiTheme.type.caption) }
    internal val `lambda$-89463454`: @Composable RowScope.() -> Unit =
        { Text("Cancel", style = AiTheme.type.caption) }
    internal val `lambda$551014557`: @Composable () -> Unit =
        { Icon(Icons.Default.FolderOpen, "Files") }
    internal val `lambda$-1774272096`: @Composable () -> Unit =
        { Text("Files", style = AiTheme.type.overline) }
    /**
     * This one takes a BoxScope receiver, so it fits only a Box-scoped slot, not the plain slots
     * the other icons fill.
     */
    internal val `lambda$-745699060`: @Composable BoxScope.() -> Unit =
        { Icon(Icons.Default.Code, "Editor") }
    internal val `lambda$1917061001`: @Composable () -> Unit =
        { Text("Editor", style = AiTheme.type.overline) }
    /**
     * The auto-mirrored icon flips in right-to-left layouts, unlike the other icons here.
     */
    internal val `lambda$-1201382043`: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.Chat, "Chat") }
    internal val `lambda$1876105640`: @Composable () -> Unit =
        { Text("Chat", style = AiTheme.type.overline) }
}
