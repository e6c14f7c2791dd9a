/*
 * Draws a single RSVP row: a Going? prompt followed by three pill-shaped buttons labelled Yes,
 * Maybe and No, each invoking its own callback when tapped. The buttons come from one
 * label-to-callback list, so they share identical styling and a fixed order, and the row holds no
 * selection state of its own.
 */
package com.seldaro.communication.event.ui.component

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun RsvpButtons(
    onYes: () -> Unit,
    onMaybe: () -> Unit,
    onNo: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SeldaroDesignSystem.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Going?",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Pairing each label with its lambda lets one loop emit the buttons in Yes, Maybe, No
        // order, and destructuring binds each click to its own callback. Clip comes before
        // clickable so the ripple follows the extraLarge shape, and the trailing padding sits
        // inside the border to form the pill.
        listOf("Yes" to onYes, "Maybe" to onMaybe, "No" to onNo).forEach { (label, block) ->
            Box(
                modifier = Modifier
                    .clip(SeldaroDesignSystem.shapes.extraLarge)
                    // A zero width draws a hairline border
                    .border(
                        SeldaroDesignSystem.spacing.none,
                        MaterialTheme.colorScheme.onSurfaceVariant,
                        SeldaroDesignSystem.shapes.extraLarge,
                    )
                    .clickable { block() }
                    .padding(horizontal = SeldaroDesignSystem.spacing.xl, vertical = SeldaroDesignSystem.spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = FontWeight.Medium,
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
