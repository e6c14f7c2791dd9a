package com.seldaro.ai.indexer

/**
 * This is file-private, so the scheduler repeats the "LearnFromPr" literal as its log tag.
 */
private const val TAG = "LearnFromPr"
