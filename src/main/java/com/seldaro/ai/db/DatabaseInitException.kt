/*
 * Thrown by DatabaseDriverFactory when opening the driver fails, keeping the underlying throwable
 * as cause.
 */
package com.seldaro.ai.db

class DatabaseInitException(message: String, cause: Throwable? = null) : Exception(message, cause)
