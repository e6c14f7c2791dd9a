/*
 * Holds a public suspend lambda that returns the negation of its Boolean.
 */
package com.seldaro.ai.viewmodel

val sendMessageFlip: suspend (Boolean) -> Boolean = { !it }
