/*
 * Models parsed markdown as a closed set of top-level block kinds.
 */
package com.seldaro.ai.ui.components

/** Top-level block of parsed markdown. */
private sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class ListBlock(val ordered: Boolean, val items: List<String>) : MdBlock
    data class Code(val code: String, val lang: String?) : MdBlock
    /**
     * Rule carries no data, so one shared object stands for every rule.
     */
    data object Rule : MdBlock
}
