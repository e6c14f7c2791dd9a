/*
 * Exception with a message and an optional cause that defaults to null.
 */
package com.seldaro.ai.engine

class EngineException(message: String, cause: Throwable? = null) : Exception(message, cause)
