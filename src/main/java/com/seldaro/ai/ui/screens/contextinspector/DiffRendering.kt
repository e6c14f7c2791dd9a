package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines
import kotlin.math.max

/** Line count above which line-diffing is skipped. */
private const val DIFF_LINE_LIMIT = 10_000

/**
 * Renders a line diff of [previous] vs [current] as colored add/del/context lines.
 * Input is capped at 10k lines each side; payloads above that fall back to
 * [current] with a truncation marker.
 */
@Composable
fun DiffText(previous: String, current: String, modifier: Modifier = Modifier) {
    val colors = AiTheme.colors
    val add = colors.success
    val del = colors.danger
    val ctx = colors.textSecondary
    // Tones are part of the key, so a theme change rebuilds the string.
    val annotated = remember(previous, current, add, del, ctx) {
        renderDiff(previous, current, add, del, ctx)
    }
    Text(text = annotated, modifier = modifier, style = AiTheme.type.code)
}

/**
 * Builds the line diff as an [AnnotatedString], coloring each line by classification:
 * "+ " lines use the add tone, "- " lines use the del tone, and context lines use
 * [neutralColor].
 */
fun renderDiff(
    previous: String,
    current: String,
    addTone: StatusTone,
    delTone: StatusTone,
    neutralColor: Color,
): AnnotatedString {
    // Counts newlines plus one, so an empty string is one line and a trailing newline adds one.
    val prevLines = previous.count { it == '\n' } + 1
    val currLines = current.count { it == '\n' } + 1
    // Either side over the limit skips diffLines entirely and shows only current.
    if (prevLines > DIFF_LINE_LIMIT || currLines > DIFF_LINE_LIMIT) {
        return buildAnnotatedString {
            pushStyle(SpanStyle(color = neutralColor))
            append("Diff truncated: payload too large (${max(prevLines, currLines)} lines).\n\n")
            pop()
            pushStyle(SpanStyle(color = neutralColor))
            append(current)
            pop()
        }
    }
    val ops = diffLines(previous, current)
    return buildAnnotatedString {
        for (op in ops) {
            when (op) {
                is DiffOp.Equal -> {
                    pushStyle(SpanStyle(color = neutralColor))
                    // Two spaces keep context lines aligned with the "+ " and "- " markers.
                    append("  ")
                    append(op.text)
                    // Every op ends with a newline, so the result always has a trailing one.
                    append('\n')
                    pop()
                }
                is DiffOp.Delete -> {
                    // Strikethrough keeps deletions distinguishable from insertions without
                    // relying on color.
                    pushStyle(
                        SpanStyle(
                            color = delTone.fg,
                            background = delTone.bg,
                            textDecoration = TextDecoration.LineThrough,
                        ),
                    )
                    append("- ")
                    append(op.text)
                    append('\n')
                    pop()
                }
                is DiffOp.Insert -> {
                    pushStyle(SpanStyle(color = addTone.fg, background = addTone.bg))
                    append("+ ")
                    append(op.text)
                    append('\n')
                    pop()
                }
            }
        }
    }
}
