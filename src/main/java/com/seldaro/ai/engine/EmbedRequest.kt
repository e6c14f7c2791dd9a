/*
 * Serializable embeddings request whose action defaults to "embeddings", carrying a model name and
 * input strings.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class EmbedRequest(
    val action: String = "embeddings",
    val model: String,
    val input: List<String>
)
