/*
 * Declares the loyalty backend calls as callbacks, limited to this module. Each call takes one
 * core request object and returns its response through onResult. Balance lookup and enrollment
 * return the same account response type. Earning and redeeming return the same transaction
 * response type.
 */
package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.feature.loyalty.network.EarnPointsRequest
import com.seldaro.core.feature.loyalty.network.EnrollCustomerRequest
import com.seldaro.core.feature.loyalty.network.GetHistoryRequest
import com.seldaro.core.feature.loyalty.network.GetLoyaltyBalanceRequest
import com.seldaro.core.feature.loyalty.network.LoyaltyAccountResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyProgramResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionListResponse
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionResponse
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
import com.seldaro.core.feature.loyalty.network.RetrieveLoyaltyProgramRequest

internal interface ILoyaltyCommerceNetwork {

    fun getBalance(
        request: GetLoyaltyBalanceRequest,
        onResult: (LoyaltyAccountResponse) -> Unit,
    )

    fun earnPoints(
        request: EarnPointsRequest,
        onResult: (LoyaltyTransactionResponse) -> Unit,
    )

    fun redeemPoints(
        request: RedeemPointsRequest,
        onResult: (LoyaltyTransactionResponse) -> Unit,
    )

    /**
     * Returns the transaction list as a single response object through one callback.
     */
    fun getHistory(
        request: GetHistoryRequest,
        onResult: (LoyaltyTransactionListResponse) -> Unit,
    )

    fun retrieveProgram(
        request: RetrieveLoyaltyProgramRequest,
        onResult: (LoyaltyProgramResponse) -> Unit,
    )

    /**
     * Returns the new account in the same response type that getBalance uses.
     */
    fun enrollCustomer(
        request: EnrollCustomerRequest,
        onResult: (LoyaltyAccountResponse) -> Unit,
    )
}
