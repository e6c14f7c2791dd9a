package com.seldaro.ai.db

/**
 * Log tag; private, so it is visible only within this file.
 */
private const val TAG = "VectorIndex"
