package com.seldaro.ai.parser

/** A type-hierarchy edge declared in a file. */
data class ParsedTypeRelation(
    /** Index of the declaring child symbol. */
    val childSymbolIndex: Int,
    /** Name of the parent type. */
    val parentName: String,
    /** Kind of the relation. */
    val kind: String,
)
