/*
 * Answers positional reads from an in-memory byte array, copying at most the bytes left after the
 * requested position.
 */
package com.seldaro.ai.engine.gguf

/**
 * [ByteSource] over an in-memory buffer.
 */
internal class ByteArraySource(private val bytes: ByteArray) : ByteSource {
    override val size: Long get() = bytes.size.toLong()

    override fun read(position: Long, dest: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (position < 0 || position >= bytes.size) return -1
        // With 10 bytes, position 8 and length 5, count is 2.
        val count = minOf(length.toLong(), bytes.size - position).toInt()
        val start = position.toInt()
        bytes.copyInto(dest, offset, start, start + count)
        return count
    }
}
