/*
 * Pairs a list of string segments with a boolean escaped flag.
 */
package com.seldaro.ai.platform

private class CollapseResult(
    val segments: List<String>,
    val escaped: Boolean,
)
