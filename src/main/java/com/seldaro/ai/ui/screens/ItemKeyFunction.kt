/*
 * Maps a list index to the key its item yields.
 */
package com.seldaro.ai.ui.screens

private class ItemKeyFunction(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key.invoke(items.get(p1))
}
