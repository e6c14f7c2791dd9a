package com.seldaro.ai.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Small status label for a tool call: colour, icon and short text chosen per status.
 */
@Composable
private fun ToolCallStatusBadge(status: ToolCallStatus) {
    // The when covers every ToolCallStatus value with no else branch, so adding a status means
    // adding a badge mapping here before this compiles.
    val data = when (status) {
        ToolCallStatus.PENDING -> StatusBadgeData("Waiting", AiStatus.Warning, Icons.Default.Schedule)
        ToolCallStatus.APPROVED -> StatusBadgeData("Approved", AiStatus.Success, Icons.Default.Check)
        ToolCallStatus.DENIED -> StatusBadgeData("Denied", AiStatus.Danger, Icons.Default.Close)
        ToolCallStatus.EXECUTING -> StatusBadgeData("Running", AiStatus.Info, Icons.Default.PlayArrow)
        ToolCallStatus.COMPLETED -> StatusBadgeData("Done", AiStatus.Success, Icons.Default.CheckCircle)
        ToolCallStatus.FAILED -> StatusBadgeData("Failed", AiStatus.Danger, Icons.Default.Warning)
    }
    val t = tone(data.status)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // A running tool call shows a spinner instead of a static icon
        if (status == ToolCallStatus.EXECUTING) {
            CircularProgressIndicator(modifier = Modifier.size(10.dp), color = t.fg, strokeWidth = 1.5.dp)
        } else {
            // The badge label doubles as the icon's content description, so both say the same
            // thing.
            Icon(data.icon, contentDescription = data.text, modifier = Modifier.size(12.dp), tint = t.fg)
        }
        Text(data.text, style = MaterialTheme.typography.labelSmall, color = t.fg)
    }
}

/**
 * Names must match exactly, case included; any other name, including an empty one, falls back to
 * the generic build icon.
 */
private fun toolCallIcon(name: String): ImageVector = when (name) {
    "read_file" -> Icons.Default.Description
    "get_file" -> Icons.Default.Description
    "get_chunk" -> Icons.Default.Description
    "edit_file" -> Icons.Default.Edit
    "write_file" -> Icons.AutoMirrored.Filled.NoteAdd
    "search_code" -> Icons.Default.Search
    "search_symbols" -> Icons.Default.Search
    "search_definitions" -> Icons.Default.Search
    "get_context" -> Icons.Default.AccountTree
    "get_file_structure" -> Icons.Default.Description
    "get_imports" -> Icons.Default.AccountTree
    "list_directory" -> Icons.Default.Folder
    "list_files" -> Icons.Default.Folder
    "get_project_overview" -> Icons.Default.Folder
    "run_command" -> Icons.Default.Terminal
    else -> Icons.Default.Build
}

@Composable
private fun toolCallIconColor(status: ToolCallStatus, name: String): Color = when {
    // Order matters: FAILED and DENIED are checked before the tool name, so a failed "edit_file"
    // shows the danger colour, and a denied call of any tool shows the warning colour.
    status == ToolCallStatus.FAILED -> AiTheme.colors.danger.fg
    status == ToolCallStatus.DENIED -> AiTheme.colors.warning.fg
    // Tools that modify files or run commands are highlighted with the warning colour
    name in setOf("edit_file", "write_file", "run_command") -> AiTheme.colors.warning.fg
    else -> AiTheme.colors.accent
}

/**
 * Approval prompt banner for a tool call.
 */
@Composable
fun ApprovalBanner(
    toolName: String,
    arguments: Map<String, String>,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    modifier: Modifier = Modifier
) {
    val warn = AiTheme.colors.warning
    // The border and the surface use the same rounded shape so the outline follows the filled
    // corners; changing one radius without the other makes the corners mismatch.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(AiRadius.hairline, warn.border, RoundedCornerShape(AiRadius.md)),
        shape = RoundedCornerShape(AiRadius.md),
        color = warn.bg
    ) {
        approvalBannerContent(toolName, warn, arguments, onApprove, onDeny)
    }
}
