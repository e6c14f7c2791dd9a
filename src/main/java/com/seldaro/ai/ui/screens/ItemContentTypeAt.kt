package com.seldaro.ai.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items by index, so an index outside its bounds throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

    // merge-pieces: class header in ItemContentTypeAt.2.kt: private class ItemContentTypeAt(private val contentType: Function1<*, Any?>, private val items: List<*>) : Function1<Int, Any?>

    /**
     * Unchecked cast: contentType must accept the elements of items. A bad index throws.
     */
    override fun invoke(i: Int) = (contentType as Function1<Any?, Any?>).invoke(items[i])

    // merge-pieces: class header in ItemContentTypeAt.3.kt: private class ItemContentTypeAt<T : Any>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any?

    /**
     * Looks up the item at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])

    // merge-pieces: class header in ItemContentTypeAt.4.kt: internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?

    /**
     * The lambda sees the element, not the index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

    // merge-pieces: class header in ItemContentTypeAt.5.kt: @Suppress("unused", "UNCHECKED_CAST") private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>)
    /**
     * Same index lookup as ItemKeyAt, but the content type may be null.
     */

    operator fun invoke(i: Int): Any? = contentType(items[i])

    // merge-pieces: class header in ItemContentTypeAt.6.kt: private class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any?
    /**
     * Maps an index to its item's content type; out-of-range indexes throw.
     */

    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any? = contentType(items[index] as T)
}
