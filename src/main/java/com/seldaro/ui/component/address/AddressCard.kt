/*
 * Renders a tappable elevated card that summarises one Address and passes that same Address back
 * to the caller when tapped. A row holds a tinted square, a weighted text column and a trailing
 * chevron. Each text line is built by joining only the non-empty parts with separators, so missing
 * fields leave no stray commas. A badge is added only for the primary address.
 */
package com.seldaro.ui.component.address

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Badge
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.feature.address.model.Address
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The caller's modifier is applied to the outer card with fillMaxWidth appended, so the card
 * always spans the available width. onClick receives the full address, so one list-level handler
 * can serve every card.
 */
@Composable
fun AddressCard(
    address: Address,
    onClick: (Address) -> Unit,
    modifier: Modifier = Modifier
) {
    SeldaroElevatedCard(
        modifier = modifier.fillMaxWidth(),
        onClick = { onClick(address) },
        shape = SeldaroDesignSystem.shapes.medium,
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SeldaroDesignSystem.spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            verticalAlignment = Alignment.Top
        ) {
            // Icon indicator
            Surface(
                modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch),
                shape = SeldaroDesignSystem.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Box(contentAlignment = Alignment.Center) {}
            }

            // The weight of 1f gives the column all width left over between the square and the
            // chevron, so long text wraps instead of pushing the chevron off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs),
                horizontalAlignment = Alignment.Start
            ) {
                // The row is skipped entirely when both parts are empty, so no blank line is
                // shown. The flat number comes first: flatNumber "4B" with house "Rose Villa"
                // gives "4B, Rose Villa".
                if (address.house.isNotEmpty() || address.flatNumber.isNotEmpty()) {
                    Text(
                        text = buildString {
                            if (address.flatNumber.isNotEmpty()) append(address.flatNumber)
                            if (address.house.isNotEmpty()) {
                                // isNotEmpty is called on the StringBuilder, not on a field, so
                                // the comma is added only when something was already written. A
                                // house with no flat number gives just "Rose Villa".
                                if (isNotEmpty()) append(", ")
                                append(address.house)
                            }
                        },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                
                // This follows the same omit-and-join rule, with area before landmark.
                if (address.area.isNotEmpty() || address.landMark.isNotEmpty()) {
                    Text(
                        text = buildString {
                            if (address.area.isNotEmpty()) append(address.area)
                            if (address.landMark.isNotEmpty()) {
                                if (isNotEmpty()) append(", ")
                                append(address.landMark)
                            }
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Unlike the two lines above, this line is always emitted and is simply empty when
                // city, state and zip are all absent. For example, city "Pune", no state and zip
                // 411001 gives "Pune - 411001".
                Text(
                    text = buildString {
                        if (address.city.isNotEmpty()) append(address.city)
                        if (address.state.isNotEmpty()) {
                            if (isNotEmpty()) append(", ")
                            append(address.state)
                        }
                        // zipCode is numeric, so zero or a negative value counts as absent.
                        if (address.zipCode > 0) {
                            if (isNotEmpty()) append(" - ")
                            append(address.zipCode)
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                
                // isPrimary is an integer flag, and only the exact value 1 shows the badge.
                if (address.isPrimary == 1) {
                    Badge {
                        Text(text = "Primary")
                    }
                }
            }

            // Action
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Edit",
                modifier = Modifier
                    .size(SeldaroDesignSystem.spacing.xl)
                    .align(Alignment.CenterVertically),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
