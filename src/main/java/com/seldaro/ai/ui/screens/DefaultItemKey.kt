/*
 * Defines a key selector that maps every item to null.
 */
package com.seldaro.ai.ui.screens

private object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}

private val DefaultItemKey: (Any?) -> Any? = { null }
