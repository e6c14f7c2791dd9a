/*
 * A fixed-height pop-up header bar showing a centred title and a close button that calls the
 * caller's onClose callback.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The title defaults to "Title" when none is passed; onClose has no default, so callers must
 * supply it.
 */
@Composable
fun PopUpNavBar(title: String = "Title", onClose: () -> Unit) {
    // The bar is a fixed 54dp tall, and the Row below fills that height and paints the primary
    // colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp), contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight(1f) gives the title all width the button leaves. The start padding equals
            // the button's minTouch width, so for a bar W wide the text area runs from minTouch to
            // W minus minTouch and centres at W/2. Padding comes after height, so it sits inside
            // the minTouch height.
            Text(
                text = title,
                modifier = Modifier
                    .height(SeldaroDesignSystem.spacing.minTouch)
                    .padding(
                        start = SeldaroDesignSystem.spacing.minTouch,
                        top = SeldaroDesignSystem.spacing.sm,
                        end = 0.dp,
                        bottom = 0.dp
                    )
                    .weight(1f),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            // The button is minTouch square and pinned to the end.
            IconButton(
                onClick = { onClose() },
                modifier = Modifier
                    .width(SeldaroDesignSystem.spacing.minTouch)
                    .height(SeldaroDesignSystem.spacing.minTouch)
            ) {
            }
        }
    }
}
