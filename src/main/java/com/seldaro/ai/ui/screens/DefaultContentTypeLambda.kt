/*
 * Function object that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

object DefaultContentTypeLambda : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
