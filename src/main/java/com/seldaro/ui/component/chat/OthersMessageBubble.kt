/*
 * Draws a message from another participant as a tinted, rounded bubble hugging the start edge of a
 * full-width row. The outer Column spans the row with a small xs inset, and the Box inside it
 * shapes, colors and pads the text.
 */
package com.seldaro.ui.component.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Takes only the message text, so every bubble from others looks the same.
 */
@Composable
fun OthersMessageBubble(content: String) {
    // Full width is needed so the bubble's alignment has room to act within the row.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.xs),
    ) {
        // Modifier order matters here: clip comes before background so the fill follows the
        // rounded shape, and padding comes after background so the lg inset stays inside the
        // colored area. Only the bottom-start corner is square (spacing.none), which points the
        // bubble toward the start edge.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier =
                Modifier
                    .align(Alignment.Start)
                    .clip(
                        shape =
                            RoundedCornerShape(
                                topStart = SeldaroDesignSystem.spacing.lg,
                                topEnd = SeldaroDesignSystem.spacing.lg,
                                bottomStart = SeldaroDesignSystem.spacing.none,
                                bottomEnd = SeldaroDesignSystem.spacing.lg,
                            ),
                    ).background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(SeldaroDesignSystem.spacing.lg),
        ) { Text(content, color = MaterialTheme.colorScheme.onSurface) }
    }
}
