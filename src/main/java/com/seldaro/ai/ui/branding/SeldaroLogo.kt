/*
 * Draws the brand mark on a Compose Canvas as a horizontal bar, two mirrored S-shaped strands
 * hanging from its middle, and five round nodes, all placed on a 96-unit grid scaled by the
 * canvas's shorter side. The drawing lambda is remembered per tint, and one brush, either the
 * gradient or a solid tint, paints every shape.
 */
package com.seldaro.ai.ui.branding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val BRAND_GRADIENT_STOPS = arrayOf(
    0f to Color(0xFF6D5DF6),
    0.5f to Color(0xFF4F46E5),
    1f to Color(0xFF0EA5C4),
)

/**
 * Brand logo mark, drawn on a 96×96 grid scaled to [size].
 *
 * @param tint      When non-null, replaces the multi-stop gradient with a
 *                  uniform [tint] gradient.
 */
@Composable
fun SeldaroLogoMark(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    tint: Color? = null,
) {
    // Keyed only on tint; the scale is read at draw time, so resizing reuses the same lambda.
    val drawMark: DrawScope.() -> Unit = remember(tint) {
        {
            // Using minDimension keeps the mark square; for example, a 48px canvas gives sx = 0.5,
            // so grid point (72, 26) draws at (36, 13).
            val sx = this.size.minDimension / 96f
            fun pt(x: Float, y: Float) = Offset(x * sx, y * sx)

            val brush = if (tint != null)
                // Two stops of the same color give a flat fill while still producing a Brush.
                Brush.linearGradient(0f to tint, 1f to tint)
            else
                Brush.linearGradient(
                    *BRAND_GRADIENT_STOPS,
                    start = pt(20f, 14f),
                    end   = pt(76f, 86f),
                )

            // Spine
            drawLine(brush, pt(24f, 26f), pt(72f, 26f), 9f * sx, StrokeCap.Round)

            val sStroke    = Stroke(7f * sx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            val strandAPath = Path().apply {
                moveTo(48f * sx, 26f * sx)
                // Strand A swings left of x = 48 and then right, while strand B mirrors it, so
                // both start at (48, 26), cross at (48, 52) and end at (48, 82).
                cubicTo(40.5f * sx, 35f * sx, 40.5f * sx, 46f * sx, 48f * sx, 52f * sx)
                cubicTo(55.5f * sx, 58f * sx, 55.5f * sx, 69f * sx, 48f * sx, 82f * sx)
            }
            val strandBPath = Path().apply {
                moveTo(48f * sx, 26f * sx)
                cubicTo(55.5f * sx, 35f * sx, 55.5f * sx, 46f * sx, 48f * sx, 52f * sx)
                cubicTo(40.5f * sx, 58f * sx, 40.5f * sx, 69f * sx, 48f * sx, 82f * sx)
            }
            drawPath(strandAPath, brush, style = sStroke)
            drawPath(strandBPath, brush, style = sStroke)

            // 5 nodes
            drawCircle(brush, 9f * sx, pt(24f, 26f))
            drawCircle(brush, 9f * sx, pt(48f, 26f))
            drawCircle(brush, 9f * sx, pt(72f, 26f))
            // The middle node is smaller (7 versus 9) and sits on the strands' crossing point.
            drawCircle(brush, 7f * sx, pt(48f, 52f))
            drawCircle(brush, 9f * sx, pt(48f, 82f))
        }
    }

    Canvas(modifier.size(size), onDraw = drawMark)
}
