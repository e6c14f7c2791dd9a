package com.seldaro.ai.ai

/**
 * Whether a piece of text is code, prose or a mix of both.
 */
enum class TextKind {
    /**
     * Text that is source code.
     */
    CODE,
    /**
     * Natural-language text.
     */
    PROSE,
    /**
     * Text combining code and prose.
     */
    MIXED
}
