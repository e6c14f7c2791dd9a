/*
 * Shared function that returns null for any argument, null included.
 */
package com.seldaro.ai.ui.screens

object NullItemMapping : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
