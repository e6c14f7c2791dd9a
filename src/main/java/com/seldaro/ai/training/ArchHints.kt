package com.seldaro.ai.training

/**
 * Architecture hints for the estimator. Each value is nullable: a null hint means the
 * value is unknown.
 *
 * @param hiddenSize  model width (d_model / hidden_size).
 * @param numLayers   transformer block count.
 * @param vocabSize   tokenizer vocabulary size.
 */
data class ArchHints(
    val hiddenSize: Int? = null,
    val numLayers: Int? = null,
    val vocabSize: Int? = null,
)
