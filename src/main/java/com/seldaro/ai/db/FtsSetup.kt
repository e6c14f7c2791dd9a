package com.seldaro.ai.db

/**
 * Log tag for this file; private, so other files keep their own.
 */
private const val TAG = "FtsSetup"
