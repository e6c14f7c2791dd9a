/*
 * Holds in-memory gift-card state in three StateFlows: the card list, one selected card and
 * transactions. Every write replaces the whole value, so collectors receive new snapshots instead
 * of in-place mutations. Updating a balance touches both the list and the selection, because they
 * are separate objects. `clear` resets all three flows.
 */
package com.seldaro.commerce.feature.giftcard.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.giftcard.model.GiftCardTransaction
import com.seldaro.core.feature.money.Money
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Каталог, выбранная карта и транзакции подарочных карт.
 */
class GiftCardRepository {

    private val giftCardsState = MutableStateFlow<List<GiftCard>>(emptyList())
    val giftCards: StateFlow<List<GiftCard>> = giftCardsState

    private val selectedGiftCardState = MutableStateFlow<GiftCard?>(null)
    val selectedGiftCard: StateFlow<GiftCard?> = selectedGiftCardState

    private val transactionsState = MutableStateFlow<List<GiftCardTransaction>>(emptyList())
    val transactions: StateFlow<List<GiftCardTransaction>> = transactionsState

    fun updateGiftCards(cards: List<GiftCard>) {
        giftCardsState.value = cards
    }

    fun updateSelectedGiftCard(card: GiftCard?) {
        selectedGiftCardState.value = card
    }

    fun updateTransactions(transactions: List<GiftCardTransaction>) {
        transactionsState.value = transactions
    }

    fun addGiftCard(card: GiftCard) {
        // The new card is prepended, so it appears first. No id check is made, so adding the same
        // card twice leaves two entries.
        giftCardsState.value = listOf(card) + giftCardsState.value
    }

    /**
     * `newBalance` is in the smallest currency unit. For example, 2500 becomes
     * `Money.fromSmallestUnit(2500)` on every card whose id matches; an unknown id leaves every
     * card as it was.
     */
    fun updateGiftCardBalance(cardId: String, newBalance: Long) {
        giftCardsState.value = giftCardsState.value.map { card ->
            if (card.id == cardId) card.copy(currentBalance = Money.fromSmallestUnit(newBalance)).preserveBase(card) else card
        }
        // The selected card is not linked to the list entry, so it needs its own copy with the new
        // balance.
        selectedGiftCardState.value?.let { selected ->
            if (selected.id == cardId) {
                selectedGiftCardState.value = selected.copy(currentBalance = Money.fromSmallestUnit(newBalance)).preserveBase(selected)
            }
        }
    }

    fun clear() {
        giftCardsState.value = emptyList()
        selectedGiftCardState.value = null
        transactionsState.value = emptyList()
    }

    companion object {
        /**
         * Returns whatever Koin resolves for this type; whether that is one shared instance
         * depends on the Koin definition.
         */
        fun shared(): GiftCardRepository = SeldaroKoin.get()
    }
}
