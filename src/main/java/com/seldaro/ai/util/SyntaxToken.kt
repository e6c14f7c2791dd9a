/*
 * Token categories for labelling spans of source code, such as keywords, strings and comments.
 */
package com.seldaro.ai.util

enum class SyntaxToken {
    KEYWORD, STRING, COMMENT, NUMBER, TYPE, ANNOTATION, FUNCTION, PUNCTUATION, PLAIN
}
