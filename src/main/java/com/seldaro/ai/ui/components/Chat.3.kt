package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// The assistant's chat bubble: its text, generated media and tool-call cards in a column.
@Composable
private fun AssistantBubble(message: AgentMessage, modifier: Modifier = Modifier) {
    // Gaps fall only between children actually emitted, so skipped sections leave no blank space.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // Text is optional, so a message carrying only media or tool calls shows no empty bubble.
        if (message.content.isNotEmpty()) {
            // Only the bottom-start corner is small, setting this bubble's shape apart.
            Surface(
                shape = RoundedCornerShape(topStart = AiRadius.xl, topEnd = AiRadius.xl, bottomEnd = AiRadius.xl, bottomStart = AiRadius.xs),
                color = AiTheme.colors.panelAlt,
                border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
            ) {
                // Lets the rendered markdown be selected and copied.
                SelectionContainer {
                    MarkdownText(
                        markdown = message.content,
                        style = AiTheme.type.bodyRead,
                        modifier = Modifier.padding(AiSpacing.md),
                    )
                }
            }
        }

        if (message.generatedMedia.isNotEmpty()) {
            GeneratedMediaView(message.generatedMedia)
        }

        // Tool cards follow text and media, one per call in list order; an empty list adds
        // nothing.
        message.toolCalls.forEach { tool -> ToolCallCard(tool) }

    }
}
