/*
 * Orders map entries with String keys ascending by key; values are ignored.
 */
package com.seldaro.ai.mcp

@PublishedApi internal class OutlineKeyComparator : Comparator<Map.Entry<String, *>> { override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>) = a.key.compareTo(b.key) }
