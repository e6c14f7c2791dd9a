package com.seldaro.core.feature.money

/** How a case's integer part must be grouped. */
enum class MoneyGrouping { WESTERN, INDIAN, EITHER }
