/*
 * A module-internal suspend lambda that returns the negation of its Boolean argument.
 */
package com.seldaro.ai.viewmodel

internal val sendMessageFlipAlt: suspend (Boolean) -> Boolean = { !it }
