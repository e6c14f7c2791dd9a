/*
 * Each instance counts up on its own, returning 1, 2, 3 and so on.
 */
package com.seldaro.printing.protocol.ipp

class SimpleIppCounter : IppCounter {
    private var i = 0
    override fun next(): Int = ++i
}
