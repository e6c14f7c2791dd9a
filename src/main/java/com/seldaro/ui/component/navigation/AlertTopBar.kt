/*
 * Draws a fixed 54 dp header strip in the theme's primary colour, showing a bold title and, only
 * when a close callback is supplied, a close icon button at the end edge. Two equal-weight spacers
 * flank the title, so it is centered within whatever width the button leaves.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ui.R
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * A null onClickClose hides the close button entirely rather than showing a disabled one; the
 * default title is the literal "Title".
 */
@Composable
public fun AlertTopBar(
    title: String = "Title",
    onClickClose: (() -> Unit)? = null,
) {
    // The height is fixed here, and the Row below fills it, so the primary background always
    // covers the whole 54 dp bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Full-width centered title
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This spacer and the one after the title share the leftover width equally. For
            // example, on a 400 dp bar with a 100 dp title and a button of width B, each spacer
            // gets (300 − B) / 2.
            Spacer(modifier = Modifier.weight(1f))

            Text(
                text = title,
                modifier = Modifier
                    .wrapContentWidth()
                    .height(SeldaroDesignSystem.spacing.minTouch)
                    .padding(top = SeldaroDesignSystem.spacing.sm),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.weight(1f))

            // Right-aligned close button
            if (onClickClose != null) {
                // The button is sized square to the design system's minimum touch size, so its tap
                // target does not shrink to the icon.
                IconButton(
                    onClick = { onClickClose() },
                    modifier = Modifier
                        .width(SeldaroDesignSystem.spacing.minTouch)
                        .height(SeldaroDesignSystem.spacing.minTouch)
                ) {
                    // The icon is tinted onPrimary to contrast with the bar, and its localized
                    // description is read by accessibility services.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_close),
                        contentDescription = stringResource(R.string.close),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
    }
}
