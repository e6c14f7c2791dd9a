package com.seldaro.ai.ai

/** Functional role of a model. */
enum class ModelTask {
    /**
     * Declaration order fixes ordinals and entries order, starting with CHAT at 0.
     */
    CHAT,
    COMPLETION,
    EMBEDDING,
    RERANKER,
    CLASSIFIER,
    SUMMARIZER,
    VISION,
}
