/*
 * Shows one offer as a fixed 300 by 300 dp tile holding the offer's image, and passes that same
 * offer back to the caller when the tile is tapped.
 */
package com.seldaro.ui.component.commerce.offer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun OfferCard(
    offer: Offer,
    onClick: (Offer) -> Unit
) {
    // Clipping comes after the background, so the content drawn inside stays within the small
    // shape. Because padding comes before clickable, taps on the padded border do not call
    // onClick.
    Box(
        modifier = Modifier
            .width(300.dp)
            .height(300.dp)
            .background(
                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                shape = SeldaroDesignSystem.shapes.small
            )
            .clip(SeldaroDesignSystem.shapes.small)
            .padding(SeldaroDesignSystem.spacing.sm)
            .clickable { onClick(offer) },
        contentAlignment = Alignment.Center
    ) {
        // The image is centered in the padded area.
        AsyncImageView(offer.fileUrl)
    }
}
