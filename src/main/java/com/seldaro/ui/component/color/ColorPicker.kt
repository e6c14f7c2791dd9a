/*
 * Shows a title above a fixed four-column grid of sixteen named swatches and reports taps as hex
 * strings. ColorPicker holds the palette and marks an entry selected when its hex equals
 * selectedColor. ColorItem draws one circular swatch with its name below it. parseColor turns the
 * hex text into the Compose Color used for the fill. No selection state is kept here, so the check
 * mark moves only after the caller passes the tapped hex back in as selectedColor.
 */
package com.seldaro.ui.component.color

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Material Design 3 Color Picker Component
 * 
 * Features:
 * - Check mark indicator for selected color
 * - Theme-aware colors
 * - Colors laid out in a LazyGrid
 * 
 * Usage:
 * ```
 * ColorPicker(
 *     selectedColor = "#6750A4",
 *     onColorSelected = { color -> ... },
 *     title = "Select Color"
 * )
 * ```
 */
@Composable
public fun ColorPicker(
    selectedColor: String,
    onColorSelected: (String) -> Unit,
    title: String = "Select Color",
    modifier: Modifier = Modifier
) {
    // remember keeps one list instance across recompositions. Every hex in it is distinct, which
    // the grid key below depends on, so any new entry needs a hex that is not already listed.
    val colors = remember {
        listOf(
            ColorOption("Purple", "#6750A4"),
            ColorOption("Blue", "#1976D2"),
            ColorOption("Teal", "#00897B"),
            ColorOption("Green", "#388E3C"),
            ColorOption("Lime", "#AFB42B"),
            ColorOption("Orange", "#F57C00"),
            ColorOption("Deep Orange", "#E64A19"),
            ColorOption("Red", "#D32F2F"),
            ColorOption("Pink", "#C2185B"),
            ColorOption("Indigo", "#303F9F"),
            ColorOption("Cyan", "#0097A7"),
            ColorOption("Light Green", "#689F38"),
            ColorOption("Amber", "#FFA000"),
            ColorOption("Brown", "#5D4037"),
            ColorOption("Grey", "#616161"),
            ColorOption("Blue Grey", "#455A64")
        )
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )

        // With a fixed count of four columns, the sixteen options always lay out as four full rows
        // whatever the available width.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
        ) {
            // Keying items by hex ties each cell's identity to its color rather than its position.
            // Selection is exact string equality, so "#6750a4" or "6750A4" matches no entry and no
            // swatch shows as selected.
            items(
                items = colors,
                key = { it.hex }
            ) { colorOption ->
                val isSelected = selectedColor == colorOption.hex
                // The click hands back the option's hex string, not a parsed Color, so callers
                // store and compare the same text format.
                ColorItem(
                    colorOption = colorOption,
                    isSelected = isSelected,
                    onClick = { onColorSelected(colorOption.hex) }
                )
            }
        }
    }
}

/**
 * Draws one swatch with its label. The caller decides isSelected, and this function only renders
 * it and forwards taps.
 */
@Composable
private fun ColorItem(
    colorOption: ColorOption,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs)
    ) {
        // When not selected, the border width is none, so the circle is drawn the same size either
        // way. Because clickable comes after size, the full swatch area responds to taps.
        Box(
            modifier = Modifier
                .size(SeldaroDesignSystem.spacing.massive)
                .background(parseColor(colorOption.hex), CircleShape)
                .border(
                    width = if (isSelected) SeldaroDesignSystem.spacing.xxs else SeldaroDesignSystem.spacing.none,
                    color = MaterialTheme.colorScheme.primary,
                    shape = CircleShape
                )
                .clickable { onClick() },
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) {
                // The check is always tinted onPrimary from the theme, whatever the swatch color
                // underneath.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

        // maxLines = 1 keeps longer names such as "Deep Orange" on one line so the grid rows stay
        // even.
        Text(
            text = colorOption.name,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
    }
}

/**
 * Parses "#RRGGBB" or "#AARRGGBB"; returns [Color.Unspecified] for anything else.
 */
fun parseColor(hexColor: String): Color {
    // The "#" is optional, so "6750A4" parses the same as "#6750A4".
    val hex = hexColor.removePrefix("#")
    return try {
        when (hex.length) {
            6 -> {
                // For "#6750A4", the value is 0x6750A4. Red is 0x67 = 103, giving about 0.404.
                // Green is 0x50 = 80, giving about 0.314. Blue is 0xA4 = 164, giving about 0.643.
                val value = hex.toLong(16)
                Color(
                    red = (value shr 16 and 0xFF) / 255f,
                    green = (value shr 8 and 0xFF) / 255f,
                    blue = (value and 0xFF) / 255f,
                    alpha = 1f
                )
            }
            8 -> {
                // Eight digits can exceed the Int range, so the value is parsed as a Long. The top
                // byte is alpha, so "80FF0000" gives alpha 128/255 ≈ 0.502 and red 1.
                val value = hex.toLong(16)
                Color(
                    red = (value shr 16 and 0xFF) / 255f,
                    green = (value shr 8 and 0xFF) / 255f,
                    blue = (value and 0xFF) / 255f,
                    alpha = (value shr 24 and 0xFF) / 255f
                )
            }
            else -> Color.Unspecified
        }
    } catch (e: Exception) {
        // Non-hex characters such as "#GG0000" make toLong throw, and that case ends up here
        // instead of propagating.
        Color.Unspecified
    }
}
