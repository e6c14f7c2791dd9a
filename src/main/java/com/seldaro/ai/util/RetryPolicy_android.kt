/*
 * Supplies the current wall-clock time in milliseconds from System.currentTimeMillis.
 */
package com.seldaro.ai.util

internal fun getCurrentTimeMs(): Long = System.currentTimeMillis()
