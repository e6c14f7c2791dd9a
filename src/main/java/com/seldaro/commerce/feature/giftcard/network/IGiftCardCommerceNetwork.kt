/*
 * Declares the callback contract for five gift-card operations. Each operation takes a request
 * model and passes a response model to `onResult`. In the shown `retrieveAll` path, null is what
 * the callback receives on any failure.
 */
package com.seldaro.commerce.feature.giftcard.network

import com.seldaro.core.feature.giftcard.network.CheckBalanceRequest
import com.seldaro.core.feature.giftcard.network.CreateGiftCardRequest
import com.seldaro.core.feature.giftcard.network.GiftCardListResponse
import com.seldaro.core.feature.giftcard.network.GiftCardResponse
import com.seldaro.core.feature.giftcard.network.GiftCardTransactionResponse
import com.seldaro.core.feature.giftcard.network.RedeemGiftCardRequest
import com.seldaro.core.feature.giftcard.network.RetrieveAllGiftCardsRequest
import com.seldaro.core.feature.giftcard.network.RetrieveGiftCardRequest

/**
 * Тонкий порт к **`/api/giftcard`** (`create`, `retrieve`, `retrieveAll`, `checkBalance`, `redeem`).
 */
interface IGiftCardCommerceNetwork {

    fun create(
        request: CreateGiftCardRequest,
        onResult: (GiftCardResponse?) -> Unit
    )

    fun retrieve(
        request: RetrieveGiftCardRequest,
        onResult: (GiftCardResponse?) -> Unit
    )

    /**
     * The implementation shown in `retrieveAllInternal` delivers null for a blank body, a
     * non-success status or an exception.
     */
    fun retrieveAll(
        request: RetrieveAllGiftCardsRequest,
        onResult: (GiftCardListResponse?) -> Unit
    )

    fun checkBalance(
        request: CheckBalanceRequest,
        onResult: (GiftCardResponse?) -> Unit
    )

    /**
     * Unlike the other operations, this one yields a transaction response rather than a card.
     */
    fun redeem(
        request: RedeemGiftCardRequest,
        onResult: (GiftCardTransactionResponse?) -> Unit
    )
}
