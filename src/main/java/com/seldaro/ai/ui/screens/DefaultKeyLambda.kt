/*
 * Function object that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

object DefaultKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
