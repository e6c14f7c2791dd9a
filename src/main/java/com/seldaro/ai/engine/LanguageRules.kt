package com.seldaro.ai.engine

/**
 * Per-language tokenizer data.
 *
 * [bracesDelimitBlocks]: true when `{` `}` define nesting, false when indentation is the
 * block delimiter.
 */
internal data class LanguageRules(
    val openBrackets: String = "({[",
    val closeBrackets: String = ")}]",
    val bracesDelimitBlocks: Boolean = true,
    /** Quote chars that start a fenced multi-line string rather than a normal single-line one.
     *  Empty = no fencing. */
    val templateDelimiters: List<Char> = emptyList(),
    /** Single-line string delimiters. */
    val stringDelimiters: List<String> = listOf("\"", "'", "`"),
    /** Line-comment introducer. */
    val lineComment: String = "//",
    /** Block-comment open/close. */
    val blockCommentOpen: String = "/*",
    val blockCommentClose: String = "*/",
    /** Statement terminator — null when the language has none. */
    val statementTerminator: String? = null,
    /** Leading keywords that open an indented scope for brace-less languages. */
    val indentKeywords: List<String> = emptyList(),
)
