package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Role-aware chat bubble composed from message primitives. */
@Composable
fun MessageBubble(message: AgentMessage, modifier: Modifier = Modifier) {
    when (message.role) {
        MessageRole.USER -> UserBubble(message, modifier)
        MessageRole.ASSISTANT -> AssistantBubble(message, modifier)
        MessageRole.TOOL -> ToolResultBubble(message, modifier)
        // System messages carrying a citation render as a chip, otherwise as plain system text.
        MessageRole.SYSTEM ->
            message.grounding?.let { GroundingChip(it, modifier) } ?: SystemBubble(message.content, modifier)
    }
}

@Composable
private fun UserBubble(message: AgentMessage, modifier: Modifier = Modifier) {
    // The Row fills the width so Arrangement.End can push the bubble to the trailing edge; without
    // fillMaxWidth the Row would wrap its child and nothing would align.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // The small bottomEnd corner marks the sender side, and the 500.dp cap makes long text
        // wrap instead of spanning wide screens.
        Surface(
            shape = RoundedCornerShape(
                topStart = AiRadius.xl, topEnd = AiRadius.xl, bottomStart = AiRadius.xl, bottomEnd = AiRadius.xs,
            ),
            color = AiTheme.colors.accent,
            modifier = Modifier.widthIn(max = 500.dp),
        ) {
            // Empty sections are skipped, so spacedBy separates only the parts that exist and an
            // image-only message gets no blank text line.
            Column(Modifier.padding(AiSpacing.md), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                if (message.images.isNotEmpty()) MessageImageStrip(message.images)
                if (message.attachments.isNotEmpty()) MediaAttachmentChips(message.attachments)
                if (message.content.isNotEmpty()) {
                    // Lets the user select and copy the message text.
                    SelectionContainer {
                        Text(message.content, color = AiTheme.colors.onAccent, style = AiTheme.type.body)
                    }
                }
            }
        }
    }
}
