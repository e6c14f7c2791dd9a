/*
 * Orders String-keyed map entries ascending by key; entry values never affect order.
 */
package com.seldaro.ai.mcp

@PublishedApi internal class SymbolKeyComparator : Comparator<Map.Entry<String, *>> { override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>) = a.key.compareTo(b.key) }
