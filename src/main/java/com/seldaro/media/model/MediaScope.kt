package com.seldaro.media.model

/**
 * Workspace scope = where the file belongs. Each scope maps to a short prefix.
 */
enum class MediaScope(val prefix: String) {
    /**
     * Each prefix is one distinct letter, so a prefix maps back to exactly one scope.
     */
    USER("u"),
    BUSINESS("b"),
    STORE("s"),
    ORDER("o"),
    MESSAGE("m"),
    GATHERING("g"),
    ;
}
