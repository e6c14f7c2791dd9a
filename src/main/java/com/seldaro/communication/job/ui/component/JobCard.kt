/*
 * Renders one job as a tappable card: a placeholder image banner, then the job's headline,
 * description, company name, a star rating and, when present, a salary range, with a full-width
 * button at the bottom. Only the passed-in Job is read, and the composable keeps no state of its
 * own. Tapping the card or its button hands the same Job back through the one callback. All sizes,
 * shapes and colors come from SeldaroDesignSystem tokens and the Material theme.
 */
package com.seldaro.communication.job.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.seldaro.core.feature.job.model.Job
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The caller decides what a tap does. Both the card surface and the button call onClick with this
 * same job.
 */
@Composable
 fun JobCard(
    job: Job,
    onClick: (Job) -> Unit,
) {

    // Modifier order matters here. The outer padding comes before clip, background and clickable,
    // so the gap around the card is neither painted nor tappable. Clip comes before background, so
    // the fill follows the medium shape's corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = SeldaroDesignSystem.spacing.md,
                vertical = SeldaroDesignSystem.spacing.xs,
            )
            .clip(SeldaroDesignSystem.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .clickable(onClick = { onClick(job) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // Placeholder banner for job image
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(SeldaroDesignSystem.spacing.logoMedium)
                .background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center
        ) {
            // The banner has a fixed logoMedium height, and contentAlignment centers this
            // huge-sized icon in it. The tint is onSurfaceVariant at 40% alpha, so the icon reads
            // as a faint mark rather than content.
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "Job image placeholder",
                modifier = Modifier.size(SeldaroDesignSystem.spacing.huge),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            )
        }

        // Content column with padding
        Column(
            modifier = Modifier.padding(SeldaroDesignSystem.spacing.md),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // The headline stays on one line. A title longer than the card width is cut with an
            // ellipsis, so card height does not grow with title length.
            Text(
                text = job.headline,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = FontWeight.Bold
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // Spacing grows down the card: xxs here, xs before the company row and sm before the
            // button.
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))

            // The description gets the same one-line ellipsis rule as the headline, so it shows
            // only a one-line teaser.
            Text(
                text = job.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // The xs gap sets the description apart from the company row below it.
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))

            // Company and rating row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This text has no maxLines, so a long company name can wrap within the row.
                Text(
                    text = job.companyName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )

                // The SpaceBetween arrangement pushes this star-and-number group to the row's end
                // edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The star uses the md size token, the same value as the card's horizontal
                    // padding.
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = "Rating",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.md),
                        tint = MaterialTheme.colorScheme.tertiary
                    )
                    // A small xxs gap keeps the star from touching the rating text.
                    Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.xxs))
                    // Unlike the other texts, this value is not taken from the job.
                    Text(
                        text = "4.5", // Static rating
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Salary range if available
            if (job.minSalary.isNotEmpty()) {
                // Only minSalary is checked. maxSalary is printed as it is.
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))
                // Both bounds are joined with a spaced dash, so a minSalary of "50k" and a
                // maxSalary of "80k" show as "50k - 80k".
                Text(
                    text = "${job.minSalary} - ${job.maxSalary}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                )
            }

            // The sm gap separates the button from the text above it.
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

            // Action button
            Button(
                onClick = { onClick(job)},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SeldaroDesignSystem.spacing.iconCompact),
                shape = SeldaroDesignSystem.shapes.small,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {

            }
        }
    }
}
