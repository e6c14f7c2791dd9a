package com.seldaro.ai.web

/**
 * Final output of a research run.
 *
 * @property answer the synthesized answer
 * @property citations the source list the answer refers to
 * @property subQueries the sub-queries the original question was decomposed into
 * @property sourcesConsidered how many candidate sources were considered
 * @property usedLocalOnly true when the run relied on local documents only instead of web research
 * @property semanticReranked true when candidates were re-ranked semantically
 * @property gapFilled true when the follow-up gap-fill pass ran for this result
 */
data class ResearchResult(
    val answer: String,
    val citations: List<Citation>,
    val subQueries: List<String>,
    val sourcesConsidered: Int,
    val usedLocalOnly: Boolean,
    val semanticReranked: Boolean = false,
    val gapFilled: Boolean = false,
)
