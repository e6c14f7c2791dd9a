package com.seldaro.ui.locale

/** Format a minor-unit amount with an explicit ISO currency code. */
fun Long.display(currencyCode: String): String =
    SeldaroFormat.money(this, currencyCode)
