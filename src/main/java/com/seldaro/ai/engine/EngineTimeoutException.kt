/*
 * A timeout exception that passes its message and optional underlying cause straight to Exception.
 */
package com.seldaro.ai.engine

class EngineTimeoutException(message: String, cause: Throwable? = null) : Exception(message, cause)
