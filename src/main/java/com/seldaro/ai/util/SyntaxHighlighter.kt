package com.seldaro.ai.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import com.seldaro.ai.ui.theme.SyntaxColorScheme
import com.seldaro.ai.ui.theme.SyntaxColors

private val C_LINE = Regex("//[^\n]*")
private val C_BLOCK = Regex("/\\*[\\s\\S]*?(?:\\*/|$)")
private val HASH_LINE = Regex("#[^\n]*")
private val DQ = Regex("\"(?:\\\\.|[^\"\\\\\n])*\"")
private val SQ = Regex("'(?:\\\\.|[^'\\\\\n])*'")
private val BT = Regex("`(?:\\\\.|[^`\\\\])*`")
private val TRIPLE_DQ = Regex("\"\"\"[\\s\\S]*?(?:\"\"\"|$)")
private val AT_ANNOTATION = Regex("@[A-Za-z_][\\w.]*")

private fun words(s: String) = s.split(' ').filter { it.isNotEmpty() }.toSet()

private val RULES: Map<String, LangRules> = mapOf(
    "kotlin" to LangRules(
        C_LINE, C_BLOCK, listOf(TRIPLE_DQ, DQ, SQ),
        words("package import class interface object fun val var if else when for while do return break continue try catch finally throw is in as null true false this super data sealed enum companion private public internal protected override open abstract suspend inline operator typealias by init constructor lateinit const"),
        words("String Int Long Double Float Boolean Char Byte Short Unit Any Nothing List Map Set Array MutableList MutableMap"),
        AT_ANNOTATION,
    ),
    "java" to LangRules(
        C_LINE, C_BLOCK, listOf(DQ, SQ),
        words("package import class interface enum extends implements new if else switch case default for while do return break continue try catch finally throw throws null true false this super static final public private protected abstract void synchronized instanceof var"),
        words("String int long double float boolean char byte short Integer Long Double Object List Map"),
        AT_ANNOTATION,
    ),
    "javascript" to LangRules(
        C_LINE, C_BLOCK, listOf(DQ, SQ, BT),
        words("var let const function return if else for while do switch case default break continue new class extends import export from try catch finally throw null undefined true false this typeof instanceof async await of in yield"),
    ),
    "typescript" to LangRules(
        C_LINE, C_BLOCK, listOf(DQ, SQ, BT),
        words("var let const function return if else for while do switch case default break continue new class extends implements interface type enum import export from try catch finally throw null undefined true false this typeof instanceof async await of in as readonly public private protected"),
        words("string number boolean any void unknown never object"),
        AT_ANNOTATION,
    ),
    "python" to LangRules(
        HASH_LINE, null, listOf(Regex("\"\"\"[\\s\\S]*?(?:\"\"\"|$)"), Regex("'''[\\s\\S]*?(?:'''|$)"), DQ, SQ),
        words("def class return if elif else for while in not and or is None True False import from as try except finally raise with lambda yield pass break continue global nonlocal async await"),
        words("int float str bool list dict set tuple bytes object"),
        AT_ANNOTATION,
    ),
    "go" to LangRules(
        C_LINE, C_BLOCK, listOf(DQ, SQ, BT),
        words("package import func var const type struct interface map chan return if else for range switch case default break continue go defer select nil true false"),
        words("string int int64 int32 uint bool byte rune float64 float32 error"),
    ),
    "rust" to LangRules(
        C_LINE, C_BLOCK, listOf(DQ),
        words("fn let mut const static struct enum impl trait pub use mod crate self super return if else match for while loop in break continue as ref move async await where true false"),
        words("i32 i64 u8 u32 u64 usize f32 f64 bool char str String Vec Option Result Self"),
        Regex("#!?\\[[^\\]\n]*\\]"),
    ),
    "swift" to LangRules(
        C_LINE, C_BLOCK, listOf(TRIPLE_DQ, DQ),
        words("import func var let class struct enum protocol extension return if else guard for while in switch case default break continue nil true false self init throws try catch public private internal static"),
        words("String Int Double Float Bool Array Dictionary"),
        AT_ANNOTATION,
    ),
    "c" to LangRules(
        C_LINE, C_BLOCK, listOf(DQ, SQ),
        words("if else for while do switch case default break continue return struct union enum typedef static const extern sizeof goto class namespace template public private protected new delete nullptr true false using"),
        words("int long short char float double void unsigned signed bool size_t auto"),
        Regex("#\\w+"),
    ),
    "shell" to LangRules(
        HASH_LINE, null, listOf(DQ, SQ),
        words("if then else elif fi for while do done case esac function return in export local echo exit"),
    ),
    "sql" to LangRules(
        Regex("--[^\n]*"), C_BLOCK, listOf(SQ),
        words("select from where insert into values update set delete create table index drop alter and or not null primary key join left right inner on group by order having limit as is in SELECT FROM WHERE INSERT INTO VALUES UPDATE SET DELETE CREATE TABLE INDEX DROP ALTER AND OR NOT NULL PRIMARY KEY JOIN LEFT RIGHT INNER ON GROUP BY ORDER HAVING LIMIT AS IS IN"),
        words("INTEGER TEXT REAL BLOB VARCHAR integer text real blob varchar"),
    ),
    "json" to LangRules(strings = listOf(DQ), keywords = words("true false null"), functionCall = null),
    "yaml" to LangRules(lineComment = HASH_LINE, strings = listOf(DQ, SQ), keywords = words("true false null"), functionCall = null),
)

private val ALIASES = mapOf(
    "kt" to "kotlin", "kts" to "kotlin", "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript",
    "ts" to "typescript", "tsx" to "typescript", "py" to "python", "rs" to "rust", "golang" to "go",
    "h" to "c", "cpp" to "c", "cc" to "c", "hpp" to "c", "c++" to "c", "cs" to "java", "csharp" to "java",
    "sh" to "shell", "bash" to "shell", "zsh" to "shell", "yml" to "yaml",
)

private fun rulesFor(language: String?): LangRules? {
    val key = language?.trim()?.lowercase() ?: return null
    return RULES[key] ?: ALIASES[key]?.let { RULES[it] }
}

/** Language name for a file path, from its extension; null when unknown. */
fun detectLanguage(path: String): String? {
    val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    if (ext.isEmpty()) return null
    return when {
        ext in RULES -> ext
        else -> ALIASES[ext]
    }
}

/** Token spans of [text] for [language], sorted and non-overlapping; empty for an unknown language. */
fun highlight(text: String, language: String?): List<HighlightSpan> {
    val rules = rulesFor(language) ?: return emptyList()
    val taken = BooleanArray(text.length)
    val spans = ArrayList<HighlightSpan>()

    fun add(start: Int, end: Int, token: SyntaxToken) {
        if (start >= end || (start until end).any { taken[it] }) return
        for (i in start until end) taken[i] = true
        spans += HighlightSpan(start, end, token)
    }

    // Comments and strings are found by scanning left to right, so a quote inside a comment
    // (or a comment marker inside a string) does not start a token; the earlier kind wins.
    val scanners = buildList {
        rules.blockComment?.let { add(it to SyntaxToken.COMMENT) }
        rules.lineComment?.let { add(it to SyntaxToken.COMMENT) }
        rules.strings.forEach { add(it to SyntaxToken.STRING) }
    }
    var i = 0
    while (i < text.length) {
        val hit = scanners.firstNotNullOfOrNull { (re, tok) -> re.matchAt(text, i)?.takeIf { it.value.isNotEmpty() }?.let { it to tok } }
        if (hit != null) {
            add(hit.first.range.first, hit.first.range.last + 1, hit.second)
            i = hit.first.range.last + 1
        } else i++
    }
    rules.annotations?.findAll(text)?.forEach { add(it.range.first, it.range.last + 1, SyntaxToken.ANNOTATION) }
    rules.numberRegex.findAll(text).forEach { add(it.range.first, it.range.last + 1, SyntaxToken.NUMBER) }
    Regex("\\b[A-Za-z_]\\w*\\b").findAll(text).forEach { m ->
        when (m.value) {
            in rules.keywords -> add(m.range.first, m.range.last + 1, SyntaxToken.KEYWORD)
            in rules.types -> add(m.range.first, m.range.last + 1, SyntaxToken.TYPE)
        }
    }
    rules.functionCall?.findAll(text)?.forEach { m ->
        val g = m.groups[1] ?: return@forEach
        add(g.range.first, g.range.last + 1, SyntaxToken.FUNCTION)
    }
    return spans.sortedBy { it.start }
}

/** Span style of this token in [scheme]; plain text and punctuation keep the default style. */
fun SyntaxToken.toSpanStyle(scheme: SyntaxColorScheme): SpanStyle = when (this) {
    SyntaxToken.KEYWORD -> SpanStyle(color = scheme.keyword)
    SyntaxToken.STRING -> SpanStyle(color = scheme.string)
    SyntaxToken.COMMENT -> SpanStyle(color = scheme.comment, fontStyle = FontStyle.Italic)
    SyntaxToken.NUMBER -> SpanStyle(color = scheme.number)
    SyntaxToken.TYPE, SyntaxToken.ANNOTATION -> SpanStyle(color = scheme.type)
    SyntaxToken.FUNCTION -> SpanStyle(color = scheme.function)
    SyntaxToken.PUNCTUATION, SyntaxToken.PLAIN -> SpanStyle()
}

/** [code] with highlight styles for [language] in the current syntax colours, remembered per input. */
@Composable
fun rememberHighlightedAnnotatedString(code: String, language: String?): AnnotatedString {
    val scheme = SyntaxColors.current()
    return remember(code, language, scheme) {
        buildAnnotatedString {
            append(code)
            highlight(code, language).forEach { addStyle(it.token.toSpanStyle(scheme), it.start, it.end) }
        }
    }
}
