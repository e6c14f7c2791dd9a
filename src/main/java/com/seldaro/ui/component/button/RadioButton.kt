/*
 * Draws a radio indicator from three nested boxes: an outer ring and an inner dot both take the
 * selection color, and a surface-colored layer between them separates the two.
 */
package com.seldaro.ui.component.button

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun RadioButton(isSelected: Boolean = false, size: Dp) {
    // The ring and the dot share this color, so an unselected button still shows an
    // outline-colored dot rather than an empty center.
    val color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // Background comes after padding, so the fill is painted only inside the xxs inset; a corner
    // radius of size / 2 (12.dp for 24.dp) rounds the square into a circle.
    Box(
        modifier = Modifier
            .width(size)
            .height(size)
            .padding(SeldaroDesignSystem.spacing.xxs)
            .background(color, shape = RoundedCornerShape(size / 2))
    ) {
        // Because the parent's padding limits the space it offers, this requested width can be
        // clamped below size - xxs.
        Box(
            modifier = Modifier
                .width(size - SeldaroDesignSystem.spacing.xxs)
                .height(size - SeldaroDesignSystem.spacing.xxs)
                .padding(SeldaroDesignSystem.spacing.xxs)
                .background(MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(size - (SeldaroDesignSystem.spacing.xs / 2)))
        ) {
            // The dot's radius is size / 8 (3.dp for 24.dp), measured against the requested size
            // rather than this smaller box.
            Box(
                modifier = Modifier
                    .width(size - SeldaroDesignSystem.spacing.sm)
                    .height(size - SeldaroDesignSystem.spacing.sm)
                    .padding(SeldaroDesignSystem.spacing.xs)
                    .background(color, shape = RoundedCornerShape(size / 8))
            )
        }
    }
}
