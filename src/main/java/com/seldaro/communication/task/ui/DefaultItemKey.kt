/*
 * Provides a key function that maps every item, including null, to null.
 */
package com.seldaro.communication.task.ui

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
