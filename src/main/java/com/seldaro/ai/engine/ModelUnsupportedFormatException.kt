package com.seldaro.ai.engine

/**
 * Thrown by a platform [LocalModelManager] when a manifest entry declares a
 * weight format it cannot load.
 */
class ModelUnsupportedFormatException(message: String) : Exception(message)
