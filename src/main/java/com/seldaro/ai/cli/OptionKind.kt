package com.seldaro.ai.cli

/**
 * How an option's value is typed (or whether it takes one at all).
 */
enum class OptionKind {
    /** A boolean switch; it cannot carry a default. */
    FLAG,

    /** A single string-valued option. */
    STRING,

    /** A single integer-valued option. */
    INT,

    /** A list-valued option. */
    LIST,
}
