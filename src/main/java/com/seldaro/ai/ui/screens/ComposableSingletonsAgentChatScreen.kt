/*
 * Holds the fixed icons, labels and button contents of an agent chat screen as top-level
 * composable lambdas, so each is built once and the same instance can be handed to a slot
 * parameter on every recomposition. Values typed `@Composable () -> Unit` fit plain slots such as
 * a title, text, icon or placeholder. Values with a `RowScope` receiver fit slots that lay their
 * children out in a row, as Material3 button content does. None of them reads state or takes
 * arguments, so they only differ by icon, size, tint, content description, text and text style.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

/**
 * The icon and the text share the onTertiaryContainer color so they read as one badge. The icon
 * has a null content description because the adjacent text already states the meaning to
 * accessibility services.
 */
internal val pendingApprovalLabel: @Composable () -> Unit = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.PanTool,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        Text(
            "Pending approval",
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

internal val generalLabel: @Composable () -> Unit = { Text("General") }

/**
 * The check, lock and edit glyphs are decorative 14 dp icons with no content description, so
 * screen readers skip them.
 */
internal val checkIcon: @Composable () -> Unit = { Icon(Icons.Default.Check, null, Modifier.size(14.dp)) }

internal val lockIcon: @Composable () -> Unit = { Icon(Icons.Default.Lock, null, Modifier.size(14.dp)) }

internal val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, null, Modifier.size(14.dp)) }

/**
 * Unlike the small icons above, this 18 dp icon carries its own content description, which is the
 * only text accessibility services get for it.
 */
internal val historyIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.History,
        contentDescription = "Conversation history",
        modifier = Modifier.size(18.dp),
    )
}

internal val newChatLabel: @Composable () -> Unit = { Text("New chat") }

internal val addIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * The same Delete glyph appears three times. This copy is 14 dp, error-tinted and described as
 * deleting a conversation. The clearChatIcon copy is 18 dp, untinted and described as "Clear
 * chat". The deleteIcon copy has no size and no description. Edit the one that matches the action
 * you are changing.
 */
internal val deleteConversationIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = "Delete conversation",
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val swapHorizIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.SwapHoriz,
        contentDescription = "Continue this conversation in another tool",
        modifier = Modifier.size(18.dp),
    )
}

internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Refresh providers",
        modifier = Modifier.size(18.dp),
    )
}

internal val clearChatIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = "Clear chat",
        modifier = Modifier.size(18.dp),
    )
}

/**
 * The icon, then a 6 dp spacer, then the text are laid out in the caller's row. The same pattern
 * is reused by the plan approval and revision button contents further down.
 */
internal val installTinyStackButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, null, Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Install Tiny Stack")
}

internal val installOllamaButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Computer, null, Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Install Ollama")
}

internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
}

internal val clearConversationTitle: @Composable () -> Unit = { Text("Clear this conversation?") }

internal val clearConversationMessage: @Composable () -> Unit = {
    Text("This removes all messages in the current chat. This can't be undone.")
}

/**
 * The error color marks this as the destructive confirm button. It matches the warning in
 * clearConversationMessage that clearing cannot be undone.
 */
internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Clear", color = MaterialTheme.colorScheme.error)
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val refreshButtonLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }

internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Close") }

/**
 * The Enter and Shift+Enter hint is plain text only, so it must be kept in step with whatever key
 * handling the message input uses.
 */
internal val messagePlaceholder: @Composable () -> Unit = {
    Text("Message... (Enter to send, Shift+Enter for newline)")
}

/**
 * The plan-review buttons style their text with AiTheme.type.caption instead of a MaterialTheme
 * typography style, so their text size follows the app theme.
 */
internal val approvePlanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Check, null, Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Approve plan", style = AiTheme.type.caption)
}

internal val rejectFeedbackButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Edit, null, Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Reject + feedback", style = AiTheme.type.caption)
}

internal val revisionPrompt: @Composable () -> Unit = {
    Text("What needs to change?", style = MaterialTheme.typography.bodySmall)
}

internal val submitRevisionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Submit revision request", style = AiTheme.type.caption)
}

/**
 * Unlike cancelButtonLabel, this cancel button content adds a Close icon and caption styling,
 * matching the plan-review buttons above it.
 */
internal val cancelRevisionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, null, Modifier.size(14.dp))
    Spacer(Modifier.width(6.dp))
    Text("Cancel", style = AiTheme.type.caption)
}
