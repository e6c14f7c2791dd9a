/*
 * Supplies a content-type function that ignores its item and returns null, for list rows given no
 * content type of their own.
 */
package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

private val DefaultNullContentType: (Any?) -> Any? = { null }

// ===========================================================================
// Default per-item content type: every row has none.
// ===========================================================================

internal object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
