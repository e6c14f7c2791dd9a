package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/** One labelled data point in a forecast series. */
@Serializable
public data class AccountingForecastDataPoint(
    val key: String = "",
    @Serializable(MoneySerializer::class) val value: Money = Money.ZERO,
) : BaseDataClass()
