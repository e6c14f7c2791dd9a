/*
 * Holds three strings: prefix, suffix and middle. As a data class, equality, hashing and copy all
 * go by these three values.
 */
package com.seldaro.ai.engine

data class FimTokens(
    val prefix: String,
    val suffix: String,
    val middle: String,
)
