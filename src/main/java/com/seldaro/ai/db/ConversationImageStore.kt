package com.seldaro.ai.db

/**
 * Private top-level constant, so other files can declare their own TAG without clashing.
 */
private const val TAG = "ConversationImageStore"
