/*
 * Draws a fixed-height card showing a latitude,longitude pair beside a Locate button, built from
 * the nullable coordinates passed in.
 */
package com.seldaro.ui.component.input

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun LocationInput(
    lat: Double?, long: Double?, onChange: (lat: Double, long: Double) -> Unit
) {
    // Padding comes before background, so the horizontal inset stays uncoloured and outside the
    // clickable area.
    SeldaroFilledCard(
        modifier = Modifier
            .height(SeldaroDesignSystem.spacing.avatarMedium)
            .fillMaxWidth()
            .padding(start = SeldaroDesignSystem.spacing.sm, end = SeldaroDesignSystem.spacing.sm)
            .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            .clickable(onClick= {})) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null falls back to 0.0, so null and an exact zero look alike: lat 12.5 with long
            // null hides the text.
            val latitude = lat ?: 0.0
            val longitude = long ?: 0.0
            // The coordinates are shown only when both are set
            if (latitude != 0.0 && longitude != 0.0) {
                // Joins the raw Double values with a comma and no space, e.g. 48.2,16.37.
                Text(
                    "$latitude,$longitude",
                    modifier = Modifier.fillMaxWidth().fillMaxHeight().weight(.5f)
                )
            }
            // Both children weigh .5 and split the row in half; when the text is hidden, this Box
            // is the only weighted child and takes the full width.
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight().weight(.5f)
                    .padding(top = SeldaroDesignSystem.spacing.xs),
                contentAlignment = Alignment.TopStart
            ) {
                SeldaroButton(text = "Locate", onClick = {})
            }
        }
    }
}
