/*
 * Draws a small rounded pill for a task's status: a colored dot, a gap, then a text label, all on
 * a faint tinted background. One status-to-color-and-label lookup feeds the background, the dot
 * and the text, so changing a branch restyles the whole badge. The lookup has no else branch, so
 * every status value needs its own case.
 */
package com.seldaro.communication.task.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.feature.task.model.TaskStatus
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TaskStatusBadge(
    status: TaskStatus,
    modifier: Modifier = Modifier
) {
    // BLOCKED and CANCELLED both use the error color, so only their labels tell them apart.
    val (tint, label) = when (status) {
        TaskStatus.TODO -> MaterialTheme.colorScheme.secondary to "To do"
        TaskStatus.IN_PROGRESS -> MaterialTheme.colorScheme.primary to "In Progress"
        TaskStatus.BLOCKED -> MaterialTheme.colorScheme.error to "Blocked"
        TaskStatus.ON_HOLD -> MaterialTheme.colorScheme.outline to "On hold"
        TaskStatus.COMPLETED -> MaterialTheme.colorScheme.tertiary to "Completed"
        TaskStatus.CANCELLED -> MaterialTheme.colorScheme.error to "Cancelled"
    }
    // Clipping comes before the background so the fill follows the medium shape. The fill is the
    // tint at 12% alpha, which keeps the full-tint dot and label readable on it.
    Row(
        modifier = modifier
            .clip(SeldaroDesignSystem.shapes.medium)
            .background(tint.copy(alpha = 0.12f))
            .padding(
                horizontal = SeldaroDesignSystem.spacing.sm,
                vertical = SeldaroDesignSystem.spacing.xs
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot's diameter reuses the sm spacing token.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.sm)
                .clip(CircleShape)
                .background(tint)
        )
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xs))
        Text(
            text = label,
            color = tint,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium)
        )
    }
}
