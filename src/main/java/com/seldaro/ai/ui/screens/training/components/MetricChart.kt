/*
 * Renders a loss-over-steps chart for the training screen, with a text row and an accessibility
 * summary that give the same numbers as readable text. A remembered model turns the raw points,
 * the baseline and the log-scale flag into scaling helpers, and everything else reads from that
 * model. Pointer movement writes a horizontal fraction into state. That fraction drives both the
 * readout text and the crosshair drawn on the canvas.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardFormat

/**
 * Discrete metric chart: draws the train-loss series from streamed step points;
 * eval-loss from eval summary points; baseline as a dashed line when supplied.
 * Log-scale toggle; hover readout (nearest step + values); an accessible summary +
 * surrounding numeric text lets loss be read without the chart. Pure [Canvas] drawing;
 * all scaling math is in [MetricChartModel].
 */
@Composable
public fun MetricChart(
    points: List<MetricPoint>,
    baselineEvalLoss: Double?,
    modifier: Modifier = Modifier,
) {
    var logScale by remember { mutableStateOf(false) }
    var hoverFraction by remember { mutableStateOf<Double?>(null) }
    // Keying on all three inputs rebuilds the model whenever the Log scale switch flips or new
    // points arrive, so scaling is never computed against stale data.
    val model = remember(points, baselineEvalLoss, logScale) {
        MetricChartModel.of(points, baselineEvalLoss, logScale)
    }
    val colors = AiTheme.colors

    // The nearest point is looked up again on every recomposition from the stored fraction rather
    // than being stored itself, so it follows model rebuilds without extra bookkeeping.
    val hovered = hoverFraction?.let { model.nearest(it) }
    Column(modifier = modifier.testTag("ai.training.metricChart"), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // Legend and controls (text always present).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Legend("train loss", colors.accent)
            Legend("eval loss", colors.info.fg)
            // The baseline legend only appears when the model reports a baseline, matching the
            // dashed line drawn later.
            if (model.baseline != null) Legend("baseline", colors.textTertiary)
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hover readout takes priority. Otherwise the text distinguishes an empty
                // model from one that simply has no pointer over it.
                Text(
                    hovered?.text() ?: if (model.isEmpty) "No steps yet" else "Hover the chart for values",
                    color = AiTheme.colors.textSecondary,
                    maxLines = 1,
                    style = AiTheme.type.caption,
                )
            }
            Text("Log scale", color = colors.textSecondary, style = AiTheme.type.caption)
            Switch(checked = logScale, onCheckedChange = { logScale = it })
        }

        // The summary is built from the model's lists and last train loss, so it reflects whatever
        // the model kept after processing the raw points.
        val summary = buildString {
            append("Loss chart: ")
            append("${model.train.size} train points, ${model.eval.size} eval points")
            model.train.lastOrNull()?.loss?.let { append(", last train loss ${WizardFormat.loss(it)}") }
            model.baseline?.let { append(", baseline ${WizardFormat.loss(it)}") }
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .semantics { contentDescription = summary }
                .pointerInput(model) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Events without any pointer change are skipped instead of clearing
                            // the hover.
                            val change = event.changes.firstOrNull() ?: continue
                            // Exit clears the hover. The width check avoids dividing by zero
                            // before layout. For example, a pointer at x=150 on a 300px canvas
                            // stores 0.5. The fraction is not clamped here, so it can fall outside
                            // 0..1.
                            hoverFraction = if (event.type == PointerEventType.Exit || size.width <= 0) {
                                null
                            } else {
                                (change.position.x.toDouble() / size.width.toDouble())
                            }
                        }
                    }
                },
        ) {
            val w = size.width
            val h = size.height
            // Grid.
            for (i in 0..4) {
                // Five lines split the height into quarters. On a 200px canvas they fall at 0, 50,
                // 100, 150 and 200.
                val y = h * i / 4f
                drawLine(colors.borderSubtle, Offset(0f, y), Offset(w, y), strokeWidth = 1f)
            }
            // The grid is drawn before this early return, so an empty chart still shows its frame.
            if (model.isEmpty) return@Canvas
            // Baseline (dashed).
            model.baseline?.let { b ->
                val y = (1 - model.y(b)) * h
                drawLine(
                    colors.textTertiary, Offset(0f, y.toFloat()), Offset(w, y.toFloat()),
                    strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                )
            }
            // Train series (line, or dots when fewer than two points).
            if (model.train.size >= 2) {
                val path = Path()
                model.train.forEachIndexed { i, p ->
                    val cx = (model.x(p.step) * w).toFloat()
                    val cy = ((1 - model.y(p.loss ?: 0.0)) * h).toFloat()
                    // The first point starts the path, and each later point extends it in list
                    // order.
                    if (i == 0) path.moveTo(cx, cy) else path.lineTo(cx, cy)
                }
                drawPath(path, color = colors.accent, style = Stroke(width = 3f))
            } else {
                model.train.forEach { p ->
                    val center = Offset(
                        x = (model.x(p.step) * w).toFloat(),
                        y = ((1 - model.y(p.loss ?: 0.0)) * h).toFloat(),
                    )
                    drawCircle(colors.accent, radius = 4f, center = center)
                }
            }
            // Eval points.
            model.eval.forEach { ep ->
                drawCircle(
                    color = colors.info.fg,
                    radius = 5f,
                    center = Offset(
                        x = (model.x(ep.step) * w).toFloat(),
                        y = ((1 - model.y(ep.loss ?: 0.0)) * h).toFloat(),
                    ),
                )
            }
            // Hover crosshair.
            hoverFraction?.let {
                // Clamping keeps the crosshair inside the canvas even when the stored fraction has
                // run past an edge.
                val x = (it.coerceIn(0.0, 1.0) * w).toFloat()
                drawLine(colors.borderStrong, Offset(x, 0f), Offset(x, h), strokeWidth = 1f)
            }
        }
    }
}

/**
 * Shows a coloured glyph in the series colour next to a secondary-coloured label, keeping the
 * legend readable as text.
 */
@Composable
private fun Legend(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text("\u25cf", color = color, style = AiTheme.type.caption)
        Text(label, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
    }
}
