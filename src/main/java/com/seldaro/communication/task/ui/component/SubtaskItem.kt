/*
 * Draws one subtask as a full-width checklist row holding a status icon, a gap and the title.
 * Tapping anywhere on the row passes the same subtask back through onToggle. The row keeps no
 * state, so the shown status changes only when the caller passes a subtask whose isCompleted
 * differs.
 */
package com.seldaro.communication.task.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Checklist row for a single subtask.
 *
 * @param subtask Subtask to render.
 * @param onToggle Completion toggle callback.
 */
@Composable
fun SubtaskItem(
    subtask: SubTask,
    onToggle: (SubTask) -> Unit,
) {
    // clickable is applied before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(subtask) }
            .padding(
                horizontal = SeldaroDesignSystem.spacing.lg,
                vertical = SeldaroDesignSystem.spacing.sm,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each of the three icon properties depends on isCompleted, so the shape, color and spoken
        // status always agree.
        Icon(
            imageVector = if (subtask.isCompleted) Icons.Default.CheckCircle else Icons.Outlined.Circle,
            contentDescription = if (subtask.isCompleted) "Completed" else "Pending",
            tint = if (subtask.isCompleted) {
                MaterialTheme.colorScheme.secondary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
        )
        // Fixed gap so titles start at the same offset in every row.
        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.md))
        Text(
            text = subtask.title,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
