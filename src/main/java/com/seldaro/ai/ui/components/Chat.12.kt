package com.seldaro.ai.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.ToolCallInfo
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
fun ToolCallCard(toolCall: ToolCallInfo, modifier: Modifier = Modifier) {
    val colors = AiTheme.colors
    // Animates the border between status colours: warning while PENDING, danger for DENIED or
    // FAILED, the neutral border otherwise.
    val borderColor by animateColorAsState(
        targetValue = when (toolCall.status) {
            ToolCallStatus.PENDING -> colors.warning.border
            ToolCallStatus.DENIED, ToolCallStatus.FAILED -> colors.danger.border
            else -> colors.border
        },
    )
    // Collapsed at first; this state is kept per call site and is not reset when a different
    // toolCall is passed in.
    var expanded by remember { mutableStateOf(false) }

    // The border uses the same rounded shape as the surface so their corners line up.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(AiRadius.hairline, borderColor, RoundedCornerShape(AiRadius.sm)),
        shape = RoundedCornerShape(AiRadius.sm),
        color = colors.panel,
    ) {
        Column(
            modifier = Modifier.padding(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = toolCallIcon(toolCall.name),
                    contentDescription = "${toolCall.name} tool",
                    modifier = Modifier.size(14.dp),
                    tint = toolCallIconColor(toolCall.status, toolCall.name),
                )
                Text(
                    text = toolCall.name,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Takes the leftover width so the status badge sits at the row's end.
                Spacer(Modifier.weight(1f))
                ToolCallStatusBadge(toolCall.status)
            }
            // The arguments section is left out when there are none.
            if (toolCall.arguments.isNotEmpty()) ToolCallArguments(toolCall.arguments)

            // Copied to a local so the null-and-empty check below can smart-cast it to a non-null
            // String for the result section.
            val result = toolCall.result
            // Both PENDING and EXECUTING count as still running.
            val running = toolCall.status == ToolCallStatus.PENDING ||
                toolCall.status == ToolCallStatus.EXECUTING
            if (!result.isNullOrEmpty()) {
                ToolCallResultSection(
                    result = result,
                    status = toolCall.status,
                    expanded = expanded,
                    onToggle = { expanded = !expanded },
                    running = running,
                )
            }
        }
    }
}
