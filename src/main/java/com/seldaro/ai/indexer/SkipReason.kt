package com.seldaro.ai.indexer

/**
 * Reason a candidate file was NOT indexed; [label] is the human-facing
 * rendering of the reason.
 */
enum class SkipReason(val label: String) {
    Binary("binary"),

    /**
     * The label "oversize" differs from the constant name, and the label is what users see.
     */
    TooLarge("oversize"),

    Unreadable("unreadable"),

    /** The file's bytes were not valid UTF-8. */
    NotUtf8("non-UTF8"),
}
