package com.seldaro.ai.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items by index, so an index outside its bounds throws before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])

    // merge-pieces: class header in ItemKeyAt.2.kt: private class ItemKeyAt(private val key: Function1<*, Any?>, private val items: List<*>) : Function1<Int, Any?>

    /**
     * Unchecked cast: key must accept the elements of items. An out-of-range i throws.
     */
    override fun invoke(i: Int) = (key as Function1<Any?, Any?>).invoke(items[i])

    // merge-pieces: class header in ItemKeyAt.3.kt: private class ItemKeyAt<T : Any>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any

    /**
     * An index outside the captured items list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])

    // merge-pieces: class header in ItemKeyAt.4.kt: internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?

    /**
     * The key lambda sees the element, not the index; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

    // merge-pieces: class header in ItemKeyAt.5.kt: private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>)

    /**
     * Maps an index to its item's key; an out-of-range index throws.
     */
    operator fun invoke(i: Int): Any = key(items[i])

    // merge-pieces: class header in ItemKeyAt.6.kt: private class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any
    /**
     * Maps a list index to its item's key; index must be within items.
     */

    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = key(items[index] as T)
}
