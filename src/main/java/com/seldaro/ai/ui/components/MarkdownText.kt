/*
 * Renders a small Markdown subset with Compose. parseMarkdownBlocks turns the text, line by line,
 * into MdBlock values. MarkdownText remembers that list for each text and passes every block to
 * MarkdownBlock, which picks a theme style for it. For blocks that carry text, MarkdownBlock
 * builds an AnnotatedString through appendInline, which scans characters left to right and
 * recurses into link labels and emphasis bodies. Theme colors are read once and passed down as
 * accent and codeBg because they key the remembered strings. splitStreamingMarkdown stands apart
 * and uses fenceCount to cut growing text at a safe block break.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Theme-aware Markdown renderer for assistant (reading-mode) messages.
 *
 * A small, dependency-free subset: headings, bulleted/numbered lists,
 * horizontal rules, fenced code blocks (routed through [CodeBlock]), and
 * inline bold / italics / inline code / links.
 *
 * Colors, typography, and radii come entirely from the theme via
 * [AiTheme] tokens; nothing is hardcoded here beyond structural glyphs
 * (bullets/digits).
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AiTheme.type.bodyRead,
) {
    // Parsing reruns only when the text string changes; recompositions caused by theme or layout
    // reuse the parsed blocks.
    val blocks = remember(text) { parseMarkdownBlocks(text) }
    val palette = AiTheme.colors
    val accent = palette.accent
    val codeBg = palette.panel

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // The key combines position and data-class equality. An unchanged block at the same index
        // keeps its slot and remembered strings, while a changed block gets a fresh slot.
        blocks.forEachIndexed { index, block ->
            key(index, block) {
                // The colors are passed explicitly because MarkdownBlock uses them as remember
                // keys, so a theme switch rebuilds the inline strings.
                MarkdownBlock(block, style, accent, codeBg)
            }
        }
    }
}

@Composable
private fun MarkdownBlock(
    block: MdBlock,
    style: TextStyle,
    accent: Color,
    codeBg: Color,
) {
    val palette = AiTheme.colors
    when (block) {
        is MdBlock.Code -> CodeBlock(code = block.code, language = block.lang)
        is MdBlock.Rule -> HorizontalDivider(
            thickness = AiRadius.hairline,
            color = palette.borderSubtle,
        )
        is MdBlock.Heading -> Text(
            text = remember(block, accent, codeBg) {
                // The string is rebuilt only when the block's content or either color changes.
                buildInline(block.text, accent, codeBg)
            },
            style = headingStyle(block.level),
            color = palette.textPrimary,
        )
        is MdBlock.Paragraph -> Text(
            text = remember(block, accent, codeBg) {
                buildInline(block.text, accent, codeBg)
            },
            style = style,
            color = palette.textPrimary,
        )
        is MdBlock.ListBlock -> {
            val items = remember(block, accent, codeBg) {
                block.items.map {
                    // The parser stores ordered items as "number text", so the first space splits
                    // off the number, e.g. "3 Buy milk" becomes "Buy milk"; unordered items are
                    // stored bare.
                    buildInline(if (block.ordered) it.substringAfter(' ') else it, accent, codeBg)
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            ) {
                items.forEachIndexed { index, item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Numbering counts up from the first item's number, so source lines "3.
                        // a", "1. b" show "3." and "4.". If that number doesn't fit in a Long, the
                        // item's own digits are shown instead.
                        val marker =
                            if (block.ordered) "${block.items[0].substringBefore(' ').toLongOrNull()?.plus(index) ?: block.items[index].substringBefore(' ')}." else "•"
                        Text(
                            text = marker,
                            style = style,
                            color = palette.textSecondary,
                        )
                        // This keeps a fixed gap between the marker and the item text.
                        Spacer(Modifier.width(AiSpacing.sm))
                        // The weight gives the item the remaining row width, so long text wraps
                        // beside the marker instead of pushing it out.
                        Text(
                            text = item,
                            style = style,
                            color = palette.textPrimary,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun headingStyle(level: Int): TextStyle = when (level) {
    // The parser yields levels 1 to 6; levels 4 to 6 all fall to bodyStrong.
    1 -> AiTheme.type.readingTitle
    2 -> AiTheme.type.title
    3 -> AiTheme.type.heading
    else -> AiTheme.type.bodyStrong
}

// ---------------------------------------------------------------------------
// Block model + parser
// ---------------------------------------------------------------------------

private sealed class MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock()
    data class Paragraph(val text: String) : MdBlock()
    /**
     * lang is null when the opening fence line has nothing after the backticks.
     */
    data class Code(val code: String, val lang: String?) : MdBlock()
    /**
     * Ordered items keep their source number as a prefix followed by one space; MarkdownBlock
     * splits on that space.
     */
    data class ListBlock(val ordered: Boolean, val items: List<String>) : MdBlock()
    object Rule : MdBlock()
}

/**
 * This runs on the trimmed line and needs whitespace after one to six hashes, so "#Title" or seven
 * hashes stay paragraph text.
 */
private val ATX_HEADING = Regex("^(#{1,6})\\s+(.*)$")
/**
 * The whole trimmed line must repeat a single character three or more times; "- - -" does not
 * match and is read as a list item.
 */
private val HORIZONTAL_RULE = Regex("^(-{3,}|\\*{3,}|_{3,})$")
/**
 * List patterns run on the untrimmed line. The leading \s* accepts indentation, but indented items
 * join the same flat list.
 */
private val UNORDERED_ITEM = Regex("^\\s*[-*+]\\s+(.+)$")
/**
 * Both "1." and "1)" start an ordered item.
 */
private val ORDERED_ITEM = Regex("^\\s*(\\d+)[.)]\\s+(.+)$")

/**
 * Lines are tested in a fixed order: fence, blank, heading, rule, unordered item, ordered item,
 * plain text. Example: "- a\n- b\n\n1. x" yields ListBlock(false, [a, b]) and then ListBlock(true,
 * ["1 x"]).
 */
private fun parseMarkdownBlocks(text: String): List<MdBlock> {
    val lines = text.split("\n")
    val out = mutableListOf<MdBlock>()
    val para = StringBuilder()
    var listItems: MutableList<String>? = null
    var listOrdered = false

    fun flushPara() {
        // A buffer holding only whitespace is dropped rather than producing an empty paragraph.
        if (para.isNotBlank()) out.add(MdBlock.Paragraph(para.toString().trim()))
        para.setLength(0)
    }

    fun flushList() {
        val items = listItems
        if (!items.isNullOrEmpty()) {
            out.add(MdBlock.ListBlock(ordered = listOrdered, items = items.toList()))
        }
        // Resetting to null makes the next item start a new list.
        listItems = null
    }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // Fenced code block: copy everything verbatim until the closing fence.
        if (trimmed.startsWith("```")) {
            flushPara()
            flushList()
            // The info text after the backticks becomes the language, e.g. "```kotlin" gives
            // "kotlin".
            val lang = trimmed.removePrefix("```").trim().ifEmpty { null }
            val body = StringBuilder()
            i++
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                // Body lines are joined without a trailing newline and kept untrimmed, so
                // indentation inside code survives.
                if (body.isNotEmpty()) body.append("\n")
                body.append(lines[i])
                i++
            }
            // Skip the closing fence; an unclosed fence runs to the end of the text.
            if (i < lines.size) i++
            out.add(MdBlock.Code(code = body.toString(), lang = lang))
            // continue skips the shared i++ because i already points past the fence.
            continue
        }

        when {
            // A blank line closes both buffers. Items separated by a blank line therefore form two
            // lists, and each list numbers from its own first item.
            trimmed.isEmpty() -> {
                flushPara()
                flushList()
            }
            ATX_HEADING.matchEntire(trimmed) != null -> {
                flushPara()
                flushList()
                // The group 1 length is the hash count, which becomes the heading level.
                val m = ATX_HEADING.matchEntire(trimmed)!!
                out.add(
                    MdBlock.Heading(
                        level = m.groupValues[1].length,
                        text = m.groupValues[2].trim(),
                    ),
                )
            }
            HORIZONTAL_RULE.matches(trimmed) -> {
                flushPara()
                flushList()
                out.add(MdBlock.Rule)
            }
            UNORDERED_ITEM.matchEntire(line) != null -> {
                flushPara()
                val m = UNORDERED_ITEM.matchEntire(line)!!
                // A paragraph or an ordered list open before this item is closed first, so
                // switching list kind starts a new ListBlock.
                if (listItems == null || listOrdered) {
                    flushList()
                    listItems = mutableListOf()
                    listOrdered = false
                }
                listItems!!.add(m.groupValues[1].trim())
            }
            ORDERED_ITEM.matchEntire(line) != null -> {
                flushPara()
                val m = ORDERED_ITEM.matchEntire(line)!!
                if (listItems == null || !listOrdered) {
                    flushList()
                    listItems = mutableListOf()
                    listOrdered = true
                }
                listItems!!.add("${m.groupValues[1]} ${m.groupValues[2].trim()}")
            }
            else -> {
                // Any plain line ends an open list, so an unindented continuation line becomes
                // paragraph text.
                flushList()
                // Paragraph lines are joined with newlines, so the source line breaks remain in
                // the rendered text.
                if (para.isNotEmpty()) para.append("\n")
                para.append(trimmed)
            }
        }
        i++
    }
    // Content still buffered when the text ends without a blank line is emitted here.
    flushPara()
    flushList()
    return out
}

// ---------------------------------------------------------------------------
// Inline formatting
// ---------------------------------------------------------------------------

private fun buildInline(text: String, accent: Color, codeBg: Color): AnnotatedString =
    buildAnnotatedString { appendInline(text, accent, codeBg) }

/**
 * Markers without a closing partner are appended literally. Link labels and emphasis bodies
 * recurse, so nesting such as bold inside a link is styled, while code spans are not parsed
 * further.
 */
private fun AnnotatedString.Builder.appendInline(
    text: String,
    accent: Color,
    codeBg: Color,
) {
    var i = 0
    val n = text.length
    while (i < n) {
        val c = text[i]
        when {
            // inline code: `code`
            c == '`' -> {
                // The span ends at the next backtick, and its content is appended verbatim:
                // "`a*b`" shows a*b in monospace.
                val end = text.indexOf('`', i + 1)
                if (end == -1) {
                    append(c)
                    i++
                } else {
                    withStyle(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = codeBg,
                        ),
                    ) {
                        append(text.substring(i + 1, end))
                    }
                    i = end + 1
                }
            }
            // link: [label](url)
            c == '[' -> {
                val labelEnd = text.indexOf(']', i + 1)
                // The '(' must follow ']' directly, so "[a] (b)" stays literal.
                if (labelEnd != -1 && labelEnd + 1 < n && text[labelEnd + 1] == '(') {
                    // The URL runs from after '(' up to the first ')' found.
                    val urlEnd = text.indexOf(')', labelEnd + 2)
                    if (urlEnd != -1) {
                        val label = text.substring(i + 1, labelEnd)
                        val url = text.substring(labelEnd + 2, urlEnd)
                        withLink(
                            LinkAnnotation.Url(
                                url = url,
                                styles = TextLinkStyles(
                                    style = SpanStyle(
                                        color = accent,
                                        textDecoration = TextDecoration.Underline,
                                    ),
                                ),
                            ),
                        ) {
                            appendInline(label, accent, codeBg)
                        }
                        i = urlEnd + 1
                        continue
                    }
                }
                // When no link forms, only the '[' is emitted and scanning resumes at the next
                // character.
                append(c)
                i++
            }
            // bold: **bold** / __bold__, italics: *italic* / _italic_
            (c == '*' || c == '_') -> {
                // A doubled character selects bold. For "**a**", marker is "**", end is 3, the
                // body is "a" and i becomes 5.
                val marker = if (i + 1 < n && text[i + 1] == c) "$c$c" else "$c"
                val end = text.indexOf(marker, i + marker.length)
                // An empty span such as "____" is written out one character at a time. Underscores
                // inside words also open spans: "a_b_c" italicizes b.
                if (end == -1 || end == i + marker.length) {
                    append(c)
                    i++
                } else {
                    withStyle(
                        if (marker.length == 2) SpanStyle(fontWeight = FontWeight.SemiBold)
                        else SpanStyle(fontStyle = FontStyle.Italic),
                    ) {
                        appendInline(text.substring(i + marker.length, end), accent, codeBg)
                    }
                    i = end + marker.length
                }
            }
            else -> {
                append(c)
                i++
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Streaming helpers
// ---------------------------------------------------------------------------

/**
 * Split streaming text at its **last complete block boundary** — the last
 * blank line that isn't inside an open fenced code block — so a renderer can
 * freeze the settled prefix and style only the live tail. A fence whose
 * closing line hasn't arrived keeps the block (and the stream) open.
 *
 * Returns `(prefix, tail)` with `prefix + tail == text`; the prefix ends with
 * the blank line, and is empty for any input without a safe block break.
 */
fun splitStreamingMarkdown(text: String): Pair<String, String> {
    // Scan candidate boundaries from the end toward the start.
    var search = text.lastIndexOf("\n\n")
    while (search >= 0) {
        // For "a\n\nb", search is 1 and boundary is 3, giving prefix "a\n\n" and tail "b".
        val boundary = search + 2 // first char of the tail
        val prefix = text.substring(0, boundary)
        // An odd fence count means we're inside an unterminated code block;
        // this boundary would split prose from a still-open fence — skip it.
        if (fenceCount(prefix) % 2 == 0) {
            return prefix to text.substring(boundary)
        }
        // Searching from search - 1 also finds overlapping pairs: in a run of three newlines,
        // index 1 is tried first and index 0 next.
        search = if (search == 0) -1 else text.lastIndexOf("\n\n", search - 1)
    }
    // When every blank line sits inside an open fence, or there is none, the whole text stays
    // live.
    return "" to text
}

/**
 * Fence lines are recognized with the same trimmed-startsWith test the parser uses, so the count
 * matches its idea of open and closed code blocks.
 */
private fun fenceCount(text: String): Int =
    text.split("\n").count { it.trim().startsWith("```") }
