/*
 * Draws the local user's own message as a rounded bubble pushed to the end edge of a full-width
 * row. It uses a lighter container color than the bubble for others, and its square corner is on
 * the opposite side.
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
 * Takes only the message text and draws it on the surfaceContainerHigh color.
 */
@Composable
fun SelfMessageBubble(content: String) {
    // The Column's Start alignment is only a default, and the child below overrides it.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.xs),
    ) {
        // align(Alignment.End) on this child wins over the Column's Start alignment, which moves
        // the bubble to the end edge. Only the bottom-end corner is square, so the bubble points
        // toward that side. Clip comes before background, and padding comes after it, so the fill
        // follows the shape and the inset stays inside it.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier =
                Modifier
                    .align(Alignment.End)
                    .clip(
                        shape =
                            RoundedCornerShape(
                                topStart = SeldaroDesignSystem.spacing.lg,
                                topEnd = SeldaroDesignSystem.spacing.lg,
                                bottomStart = SeldaroDesignSystem.spacing.lg,
                                bottomEnd = SeldaroDesignSystem.spacing.none,
                            ),
                    ).background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .padding(SeldaroDesignSystem.spacing.lg),
        ) { Text(content, color = MaterialTheme.colorScheme.onSurface) }
    }
}
