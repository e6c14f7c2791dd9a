/*
 * Draws a horizontal dashed line one dp tall, as wide as its container, in the theme's
 * outlineVariant colour.
 */
package com.seldaro.ui.component.visual

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

/** Full-width dotted separator line. */
@Composable
fun DottedLine(modifier: Modifier = Modifier) {
    // The colour is read here because the Canvas draw lambda is not composable and can't read
    // MaterialTheme.
    val color = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        // The line runs through the vertical middle with a stroke as thick as the canvas, so it
        // fills the 1 dp height; dashes alternate 4 dp on and 4 dp off.
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
        )
    }
}
