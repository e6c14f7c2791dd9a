/*
 * Renders one work-experience entry as a Compose layout: a small "Experience:" caption, then a row
 * with a company icon tile and a stack of text lines. Every text parameter defaults to empty, and
 * each line is left out when its value is empty, so callers pass only the fields they have. With
 * all fields empty, only the caption and the icon tile remain.
 */
package com.seldaro.communication.profile.ui.component

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no remembered state and only reads the two themes, so its output depends only on the five
 * strings passed in.
 */
@Composable
fun ProfessionalInfoCard(
    jobTitle: String = "",
    company: String = "",
    employmentType: String = "",
    duration: String = "",
    description: String = "",
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = SeldaroDesignSystem.spacing.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Experience:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.sm))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // clip is applied before background so the fill follows the small shape's corners
            // rather than filling the whole square.
            Box(
                modifier =
                    Modifier
                        .size(SeldaroDesignSystem.spacing.huge)
                        .clip(SeldaroDesignSystem.shapes.small)
                        .background(MaterialTheme.colorScheme.surfaceContainerLow),
                contentAlignment = Alignment.Center,
            ) {
                // contentAlignment centers the icon in the tile, and screen readers announce it by
                // its contentDescription.
                Icon(
                    imageVector = Icons.Filled.Business,
                    contentDescription = "Company",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxl),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.md))

            // Lines stack in a fixed order: title, then company and type, then duration, then
            // description.
            Column {
                // The checks use isNotEmpty, so a whitespace-only string such as " " still
                // produces a line.
                if (jobTitle.isNotEmpty()) {
                    Text(
                        text = jobTitle,
                        color = MaterialTheme.colorScheme.onSurface,
                        style =
                            MaterialTheme.typography.bodyLarge.copy(
                                fontWeight = FontWeight.Bold,
                            ),
                    )
                }

                // Empty parts are filtered out before joining, so "Studio" and "Full-time" give
                // "Studio • Full-time", while "" and "Contract" give just "Contract" with no stray
                // separator. The outer check skips the line when both are empty.
                if (company.isNotEmpty() || employmentType.isNotEmpty()) {
                    Text(
                        text =
                            listOf(company, employmentType)
                                .filter { it.isNotEmpty() }
                                .joinToString(" • "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                if (duration.isNotEmpty()) {
                    Text(
                        text = duration,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                if (description.isNotEmpty()) {
                    // This spacer sits inside the check, so no gap is added below the duration
                    // when there is no description.
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
