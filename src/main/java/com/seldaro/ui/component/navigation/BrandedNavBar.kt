/*
 * Draws a bar with a fixed height, filled with the theme's primary color, showing a store logo at
 * the start and a bold title after it. The logo URL comes from the shared app config. If the URL
 * is non-empty it is loaded as an image; otherwise a built-in storefront icon is shown, tinted
 * onPrimary to stand out against the bar.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Branded NavBar
 * Features: Logo + Title
 */
@Composable
fun BrandedNavBar(
    title: String = "Title",
    onBackPress: (() -> Unit)? = null,
    onClickAdd: (() -> Unit)? = null
) {
    // The outer box fixes the bar height at 54 dp, and the row fills it so the primary background
    // covers the whole bar.
    Box(modifier = Modifier.fillMaxWidth().height(54.dp)) {
        Row(
            modifier = Modifier.fillMaxHeight().fillMaxWidth()
                .background(
                    androidx.compose.material3.MaterialTheme.colorScheme.primary
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logo
            Box(modifier = Modifier.width(SeldaroDesignSystem.spacing.huge).height(SeldaroDesignSystem.spacing.huge).padding(start = SeldaroDesignSystem.spacing.sm)) {
                // The config is read each time this recomposes, so the logo follows whatever URL
                // the shared config holds at that moment.
                val logoUrl = com.seldaro.core.app.AppConfig.shared().logoUrl
                // An empty URL falls back to the vector icon instead of trying to load an image.
                if (logoUrl.isNotEmpty()) {
                    AsyncImageView(logoUrl)
                } else {
                    Icon(
                        imageVector = Icons.Default.Storefront,
                        contentDescription = "Store logo",
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl),
                        tint = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
            
            // The title box is a fixed 300 dp wide and the minimum touch height tall, so text is
            // bounded by that box rather than by the space left in the row.
            Text(
                text = title,
                modifier = Modifier.width(300.dp).height(SeldaroDesignSystem.spacing.minTouch).padding(start = SeldaroDesignSystem.spacing.sm, top = SeldaroDesignSystem.spacing.sm),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Left,
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
        }
    }
}
