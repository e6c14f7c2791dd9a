package com.seldaro.ai.engine.gguf

/**
 * The **positional read** primitive the GGUF parser is built on.
 *
 * Source-agnostic on purpose: working in terms of `(position, buffer)` — never "a file" or "a stream" —
 * keeps the header layout decoupled from storage.
 *
 * Contract:
 * - [size] is the total length of the object in bytes.
 * - [read] fills up to `length` bytes of `dest` starting at `dest[offset]`, beginning at absolute `position`
 *   in the source, and returns how many bytes were read — **the number actually available, which may be
 *   fewer than requested near end of object** (it is never required to fill the buffer). It returns `-1`
 *   when `position` lies outside the object.
 */
interface ByteSource {
    fun read(position: Long, dest: ByteArray, offset: Int, length: Int): Int

    val size: Long
}
