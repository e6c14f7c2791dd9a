package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.Account
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A single node in the chart-of-accounts tree.
 */
@Serializable
data class AccountHierarchyNode(
    val account: Account,
    val children: List<AccountHierarchyNode> = emptyList(),
    @kotlinx.serialization.Serializable(with = MoneySerializer::class)
    val aggregateBalance: Money = Money.ZERO
)
