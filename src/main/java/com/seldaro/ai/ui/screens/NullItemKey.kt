package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.KgEntity

/**
 * Maps every item, null included, to null; the Nothing? return type permits no other result.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

    /**
     * Ignores its argument and always returns null, for any item including null.
     */

    // merge-pieces: object header in NullItemKey.3.kt: private object NullItemKey
    /**
     * Always yields null, whatever item is passed in.
     */

    // merge-pieces: object header in NullItemKey.4.kt: private object NullItemKey : (Any?) -> Any?
    /**
     * Ignores its argument and always returns null, for every item.
     */

    // merge-pieces: object header in NullItemKey.6.kt: private object NullItemKey : Function1<Any?, Any?>
    /**
     * Gives null for every item, whatever the item holds.
     */

    // merge-pieces: object header in NullItemKey.7.kt: internal object NullItemKey : (Any) -> Any?
    /** Default item lambda that yields null for every item. */

    /**
     * p1 is ignored, so every item of any type maps to null.
     */

    // merge-pieces: object header in NullItemKey.8.kt: object NullItemKey : (Any?) -> Any?
    // Default per-item lambda for items(): always yields null.

    /**
     * Ignores its argument, so every item gets null.
     */
}

// Default content type for lazy list items: no content type.
@Suppress("unused")
private fun contentTypeOf(item: Any?): Any? = null

// Default content-type lambda: every item gets the same (null) content type.
val NullContentType: (KgEntity) -> Any? = { null }
