/*
 * Draws one task as a Compose card: a header row with the task's status badge and two icon
 * buttons, then a rounded, tinted panel with the title, description, date range and assignee
 * avatars. Every value shown is read straight from the task passed in, and the card keeps no state
 * of its own. Tapping the panel calls the caller's onClick with that same task. The header row
 * sits outside the clickable panel, so tapping the badge or icons never fires onClick.
 */
package com.seldaro.communication.task.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.communication.R
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.ui.component.avatar.AvatarGroup
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun TaskCard(task: SeldaroTask, onClick:((SeldaroTask) -> Unit)) {
    // The outer column spans the full width, with md padding on the left and right and xs padding
    // on the top and bottom, all taken from the design system spacing tokens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(SeldaroDesignSystem.spacing.md, SeldaroDesignSystem.spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pushes the status badge to the left edge and the pair of icon buttons to
        // the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TaskStatusBadge(task.status)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Status indicator buttons; their clicks do nothing.
                IconButton(
                    onClick = {},
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)
                ) {
                    // Both header icons use drawable resources with localized content
                    // descriptions, tinted with the muted onSurfaceVariant colour.
                    Icon(
                        painter = painterResource(id = R.drawable.reopen),
                        contentDescription = stringResource(R.string.content_description_reopened_added),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.width(SeldaroDesignSystem.spacing.xs))
                IconButton(
                    onClick = {},
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl)
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.review),
                        contentDescription = stringResource(R.string.content_description_awaiting_review),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
        // The modifier order matters here. Clip comes before background, so the fill follows the
        // rounded shape. Clickable comes before padding, so the whole panel, padding included, is
        // the touch target and the ripple stays inside the clipped corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape = SeldaroDesignSystem.shapes.medium)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest)
                .clickable {
                    // The lambda captures the task from this composition, so the callback gets the
                    // instance the card was drawn from.
                    onClick(task)
                }
                .padding(SeldaroDesignSystem.spacing.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With softWrap off, the title does not wrap at word boundaries and is cut off with an
            // ellipsis. Only explicit newlines can start a second line, and maxLines caps the text
            // at two lines.
            Text(
                text = task.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2
            )
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
            // The description uses the same clamping as the title, but in the smaller, muted
            // labelSmall style.
            Text(
                text = task.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 2
            )
            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
            // This row puts the date range on the left and the avatars on the right. Assignees are
            // parsed by splitting on commas, trimming, and dropping blanks. For example, "Ann,
            // ,Bo" becomes [Ann, Bo], and an empty string gives an empty list.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.md),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        imageVector = Icons.Default.CalendarMonth,
                        contentDescription = "Date"
                    )
                    Spacer(Modifier.width(SeldaroDesignSystem.spacing.xs))
                    // Both dates are shown as their plain string form joined by " - ". No date
                    // formatting is applied here.
                    Text(
                        text = "${task.startDate} - ${task.dueDate}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // assignedTo is a comma-separated list of assignees
                AvatarGroup(task.assignedTo.split(",").map { it.trim() }.filter { it.isNotEmpty() },3, SeldaroDesignSystem.spacing.sectionGap)
            }

        }
    }
}
