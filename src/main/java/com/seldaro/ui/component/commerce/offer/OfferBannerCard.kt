/*
 * Renders a fixed 300 by 300 dp card that shows an offer's image and hands the same offer back to
 * the caller's onClick when tapped.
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
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun OfferBannerCard(
    offer: OfferBanner,
    onClick: (OfferBanner) -> Unit
) {
    // Modifier order matters here: the background is drawn with the shape itself, clip then trims
    // later content such as the click ripple, and because clickable comes after padding, only the
    // inset area inside the sm spacing responds to taps.
    Box(
        modifier = Modifier
            .width(300.dp)
            .height(300.dp)
            .background(
                MaterialTheme.colorScheme.surfaceContainerLowest,
                SeldaroDesignSystem.shapes.small
            )
            .clip(SeldaroDesignSystem.shapes.small)
            .padding(SeldaroDesignSystem.spacing.sm)
            .clickable { onClick(offer) },
        contentAlignment = Alignment.Center
    ) {
        // The image is centred by the Box's contentAlignment.
        AsyncImageView(
            offer.fileUrl
        )
    }
}
