package com.seldaro.ai.ai

// Orders rows by their position in the catalog; rows the catalog
// doesn't list sort last.
class CatalogOrderComparator(private val catalogOrder: Map<String, Int>) :
    Comparator<SeldaroLocalLlmProvider.LocalChatRow> {
    /**
     * Unlisted ids take Int.MAX_VALUE, tying with each other after every listed row.
     */
    override fun compare(a: SeldaroLocalLlmProvider.LocalChatRow, b: SeldaroLocalLlmProvider.LocalChatRow): Int =
        compareValues(catalogOrder[a.id] ?: Int.MAX_VALUE, catalogOrder[b.id] ?: Int.MAX_VALUE)
}
