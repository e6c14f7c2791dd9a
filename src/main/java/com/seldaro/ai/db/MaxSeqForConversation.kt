/*
 * Carries one nullable maximum sequence value as a single-field row.
 */
package com.seldaro.ai.db

data class MaxSeqForConversation(
    val maxSeq: Long?
)
