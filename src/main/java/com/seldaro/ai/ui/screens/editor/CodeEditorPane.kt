package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.ui.components.VerticalScrollbarSlot
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.SyntaxColorScheme
import com.seldaro.ai.ui.theme.SyntaxColors
import com.seldaro.ai.util.detectLanguage
import com.seldaro.ai.util.highlight
import com.seldaro.ai.util.toSpanStyle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MAX_RENDERED_LINE_NUMBERS = 20_000

fun buildEditorHighlight(
    text: String,
    language: String?,
    scheme: SyntaxColorScheme,
): AnnotatedString {
    if (text.isEmpty()) return AnnotatedString(text)
    val spans = highlight(text, language)
    // When there are no spans, the builder is skipped and plain text is returned.
    if (spans.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        spans.forEach { span ->
            addStyle(
                style = span.token.toSpanStyle(scheme),
                start = span.start,
                end = span.end,
            )
        }
    }
}

@Composable
fun CodeEditorPane(
    activeTab: EditorTab,
    /** Controlled value of the editor text. */
    fieldValue: TextFieldValue,
    onFieldValueChange: (TextFieldValue) -> Unit,
    wordWrap: Boolean,
    /** Find-match ranges for highlight overlay in the TextField itself. */
    matchRanges: List<IntRange>,
    currentMatchIdx: Int,
    /** When non-null and positive, scroll the editor to this 1-based line number.
     *  [onScrollConsumed] is called once the scroll has been launched. */
    scrollToLine: Int?,
    onScrollConsumed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope        = rememberCoroutineScope()
    val editorScroll = rememberScrollState()
    val hScroll      = rememberScrollState()
    val gutterScroll = rememberScrollState()
    val density      = LocalDensity.current
    val colors       = AiTheme.colors
    val scheme       = SyntaxColors.current()

    // A language set on the tab takes priority over detection from the path.
    val language = activeTab.language ?: detectLanguage(activeTab.fullPath)

    val warnColor   = colors.warning.fg.copy(alpha = 0.5f)
    val accentColor = colors.accent.copy(alpha = 0.25f)

    // Keep the field in sync for highlighting while the user is typing.
    // Switching tabs shows plain text immediately; highlighting is refreshed
    // in the next effect using the same text object the editor is showing.
    var highlighted by remember(activeTab.id, language) {
        // Keying on tab id and language drops the old tab's spans as soon as the tab changes.
        mutableStateOf(AnnotatedString(fieldValue.text))
    }
    LaunchedEffect(fieldValue.text, language, scheme) {
        // Plain text is shown first so old spans never sit on new text. Each keystroke restarts
        // this effect, which cancels the pending delay.
        highlighted = AnnotatedString(fieldValue.text)
        // Debounce keystrokes, but still highlight the exact open-tab text.
        delay(150)
        // Highlighting runs off the main thread. The result only lands if the text and language
        // keys have not changed during the delay.
        highlighted = withContext(Dispatchers.Default) {
            buildEditorHighlight(fieldValue.text, language, scheme)
        }
    }

    val transformation = remember(highlighted, matchRanges, currentMatchIdx, warnColor, accentColor) {
        VisualTransformation { input ->
            val base = if (highlighted.length == input.text.length) {
                highlighted
            } else {
                AnnotatedString(input.text)
            }
            val annotated = buildAnnotatedString {
                append(base)
                matchRanges.forEachIndexed { idx, range ->
                    if (range.first <= range.last && range.last < input.text.length) {
                        addStyle(
                            style = SpanStyle(background = if (idx == currentMatchIdx) warnColor else accentColor),
                            start = range.first,
                            end = range.last + 1,
                        )
                    }
                }
            }
            // OffsetMapping.Identity requires the shown text to be exactly as long as the input,
            // so any length mismatch falls back to plain text.
            TransformedText(
                if (annotated.length == input.text.length) annotated else AnnotatedString(input.text),
                OffsetMapping.Identity,
            )
        }
    }

    // O(N) line-count — reused by both builders so we never scan twice.
    val lineCount = remember(fieldValue.text) { fieldValue.text.count { it == '\n' } + 1 }

    // The editor's text layout while word wrap is on and it matches the text, so the gutter and
    // scroll-to-line follow wrapped rows; null otherwise, and each line is then one row.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val wrapLayout = textLayout?.takeIf { wordWrap && it.layoutInput.text.length == fieldValue.text.length }

    // One number per line, sized for about 5 chars per line; a wrapped line adds a blank row
    // for each extra row it takes.
    val lineNumbers = remember(lineCount, wrapLayout) {
        // Past 20,000 lines the empty string tells the gutter to show a line total instead of one
        // number per line.
        if (lineCount > MAX_RENDERED_LINE_NUMBERS) {
            ""
        } else {
            buildString(lineCount * 5) {
                var start = 0
                for (i in 1..lineCount) {
                    append(i)
                    append('\n')
                    val end = fieldValue.text.indexOf('\n', start).let { if (it < 0) fieldValue.text.length else it }
                    wrapLayout?.let { l -> repeat(l.getLineForOffset(end) - l.getLineForOffset(start)) { append('\n') } }
                    start = end + 1
                }
            }
        }
    }

    // Width scales with the *number* of digits in lineCount, not with line length.
    // Formula: (digits * charWidth) + padding, clamped to 32..80 dp.
    val gutterWidth = remember(lineCount) {
        // For 1234 lines, 4 digits give 44dp. One digit gives 20dp, which is raised to 32dp, and
        // nine digits give 84dp, which is cut to 80dp.
        val digits = lineCount.toString().length
        (digits * 8 + 12).dp.coerceIn(32.dp, 80.dp)
    }

    // Sync gutter scroll to the editor scroll so line numbers track visually.
    LaunchedEffect(editorScroll.value) {
        // The gutter mirrors the editor offset, and it is only moved when the two differ.
        if (gutterScroll.value != editorScroll.value) gutterScroll.scrollTo(editorScroll.value)
    }

    // Scroll to the requested line.
    LaunchedEffect(scrollToLine) {
        if (scrollToLine != null && scrollToLine > 0) {
            // Line height is fixed at 20sp by the text styles below. With wrapped rows the line's
            // top comes from the layout.
            val lineHeightPx = with(density) { 20.sp.toPx() }
            val lineStart = fieldValue.text.splitToSequence('\n').take(scrollToLine - 1).sumOf { it.length + 1 }
            val top = wrapLayout?.let { l -> l.getLineTop(l.getLineForOffset(lineStart.coerceAtMost(fieldValue.text.length))) }
            scope.launch { editorScroll.animateScrollTo((top ?: ((scrollToLine - 1) * lineHeightPx)).toInt()) }
            onScrollConsumed()
        }
    }

    // The 20sp line height must match gutterStyle and the scroll-to-line math, or line numbers and
    // jump targets drift.
    val codeStyle = AiTheme.type.body.copy(
        color      = colors.textPrimary,
        fontFamily = FontFamily.Monospace,
        lineHeight = 20.sp,
    )
    // Gutter style: right-aligned so numbers line up under each other regardless of digit count.
    val gutterStyle = AiTheme.type.code.copy(
        color      = colors.textTertiary,
        textAlign  = TextAlign.End,
        lineHeight = 20.sp,
    )

    Surface(
        modifier = modifier,
        color    = colors.canvas,
    ) {
        Box(Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {

            // ── Fixed gutter ──────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .width(gutterWidth)
                    .fillMaxHeight()
                    .background(colors.panelAlt)
                    .verticalScroll(gutterScroll)
                    .padding(top = AiSpacing.sm, end = 10.dp, bottom = AiSpacing.xxl),
                horizontalAlignment = Alignment.End,
            ) {
                // Render line numbers as a single Text node when small enough;
                // otherwise show a compact total count to avoid StringBuilder/layout spikes.
                if (lineNumbers.isNotEmpty()) {
                    Text(
                        text  = lineNumbers,
                        style = gutterStyle,
                    )
                } else {
                    Text(
                        text     = "$lineCount lines",
                        modifier = Modifier.padding(top = AiSpacing.xs),
                        style    = gutterStyle,
                    )
                }
            }

            VerticalDivider(color = colors.borderSubtle)

            // ── Editor area (weight 1) + independent vertical scroll ──────
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(colors.canvas)
                    .then(if (!wordWrap) Modifier.horizontalScroll(hScroll) else Modifier)
                    .verticalScroll(editorScroll),
            ) {
                // When wrap is off, unbounded width lets long lines grow past the viewport so the
                // horizontal scroll can reach them.
                val contentModifier = Modifier
                    .fillMaxWidth()
                    .padding(start = AiSpacing.sm, top = AiSpacing.sm, end = AiSpacing.lg, bottom = AiSpacing.xxl)
                    .then(if (!wordWrap) Modifier.wrapContentWidth(Alignment.Start, unbounded = true) else Modifier)

                BasicTextField(
                    value               = fieldValue,
                    onValueChange       = onFieldValueChange,
                    modifier            = contentModifier,
                    textStyle           = codeStyle,
                    visualTransformation = transformation,
                    onTextLayout        = { textLayout = it },
                    cursorBrush         = SolidColor(colors.accent),
                )
            }
        }

            // The scrollbar overlays the right edge of the Row and follows only the editor scroll.
            VerticalScrollbarSlot(
                scrollState = editorScroll,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight(),
            )
        }
    }
}
