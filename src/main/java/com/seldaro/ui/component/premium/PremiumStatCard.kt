/*
 * Renders a card showing a label with an optional icon, a large value, an optional percentage
 * change and an optional trend line. PremiumStatCard takes all colors, spacing, shapes and type
 * styles from SeldaroDesignSystem and passes the trend values to the private Sparkline. Sparkline
 * starts an animated progress from 0 toward 1 on its first composition and multiplies both its
 * stroke width and its end-dot radius by that progress. The card is only clickable when onClick is
 * supplied.
 */
package com.seldaro.ui.component.premium

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroMotion
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun PremiumStatCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    delta: Double? = null,
    sparkline: List<Float> = emptyList(),
    onClick: (() -> Unit)? = null
) {
    val tokens = SeldaroDesignSystem.colors
    val spacing = SeldaroDesignSystem.spacing
    val shape = SeldaroDesignSystem.shapes
    val elevation = SeldaroDesignSystem.elevation
    val typography = SeldaroDesignSystem.typography
    val iconSizes = SeldaroDesignSystem.icons

    // The press modifier is only chained when onClick is non-null, so a card without a handler
    // gets no press handling.
    Surface(
        modifier = modifier
            .then(if (onClick != null) Modifier.seldaroPress(onClick = onClick) else Modifier),
        shape = shape.large,
        color = SeldaroDesignSystem.colorScheme.surfaceContainerLowest,
        tonalElevation = elevation.e2,
        shadowElevation = elevation.e2
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(spacing.lg),
            verticalArrangement = Arrangement.spacedBy(spacing.sm),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(iconSizes.sm),
                        tint = SeldaroDesignSystem.colorScheme.primary
                    )
                    Spacer(Modifier.width(spacing.sm))
                }
                Text(
                    text = label,
                    style = typography.labelMedium,
                    color = tokens.textSecondary
                )
            }
            Text(
                text = value,
                style = typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
                color = tokens.textPrimary
            )
            if (delta != null) {
                // Zero is not positive, so a delta of exactly 0 takes the error color and the down
                // indicator.
                val deltaPositive = delta > 0
                val deltaColor = if (deltaPositive) tokens.success else tokens.error
                val indicator = if (deltaPositive) "▲" else "▼"
                // The delta is read as a fraction and shown as a rounded whole percent without its
                // sign; for example -0.047 becomes 4.7, rounds to 5 and shows as "▼ 5%".
                Text(
                    text = "$indicator ${(abs(delta) * 100).roundToInt()}%",
                    style = typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                    color = deltaColor
                )
            }
            // At least two points are needed to draw a line, so a list with zero or one value
            // shows no trend line.
            if (sparkline.size >= 2) {
                Sparkline(
                    values = sparkline,
                    color = SeldaroDesignSystem.colorScheme.primary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(SeldaroDesignSystem.spacing.huge)
                        .padding(top = spacing.xs)
                )
            }
        }
    }
}

@Composable
private fun Sparkline(values: List<Float>, color: Color, modifier: Modifier = Modifier) {
    // Because revealed is false on the first frame and is flipped by the effect, the animation
    // runs once from 0 to 1; the Unit key keeps it from restarting when the values change.
    var revealed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { revealed = true }
    val progress by animateFloatAsState(
        targetValue = if (revealed) 1f else 0f,
        animationSpec = SeldaroMotion.seldaroBounce,
        label = "sparklineReveal"
    )
    val strokeWeight = SeldaroDesignSystem.icons.strokeWeight
    val dotRadius = SeldaroDesignSystem.spacing.xxs
    Canvas(modifier = modifier) {
        // min() and max() throw on an empty list, so an empty list draws nothing.
        if (values.isEmpty()) return@Canvas
        // Values are scaled into the canvas height; the last point is marked with a dot.
        val minY = values.min()
        val maxY = values.max()
        // When all values are equal the range would be zero; the floor avoids dividing by zero,
        // and every point then lands on the bottom edge.
        val range = (maxY - minY).coerceAtLeast(0.0001f)
        val widthPx = size.width
        val heightPx = size.height
        // The floor of 1 keeps a single-value list from dividing by zero.
        val stepX = widthPx / (values.size - 1).coerceAtLeast(1)
        val path = Path()
        values.forEachIndexed { index, value ->
            val x = index * stepX
            // Canvas y grows downward, so the value is flipped: with values 2, 4, 6 and a height
            // of 100, the value 4 maps to 100 - 0.5 * 100 = 50.
            val y = heightPx - ((value - minY) / range) * heightPx
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The full path is drawn from the first frame; only its thickness follows progress,
        // starting at zero width.
        drawPath(
            path = path,
            color = color,
            style = Stroke(
                width = strokeWeight.toPx() * progress
            )
        )
        // The last point is recomputed with the same formulas as the path, so the dot sits exactly
        // on the line's end.
        val lastX = (values.size - 1) * stepX
        val lastY = heightPx - ((values.last() - minY) / range) * heightPx
        // The dot's radius grows with the same progress as the stroke, so both appear together.
        drawCircle(
            color = color,
            radius = progress * dotRadius.toPx(),
            center = Offset(lastX, lastY)
        )
    }
}
