package com.seldaro.ui.locale

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.core.feature.money.Money

/**
 * Money text rendered with the ISO code and symbol of [format], which defaults to
 * [LocalCurrencyFormat].
 */
@Composable
fun SeldaroMoneyText(
    amount: Money,
    modifier: Modifier = Modifier,
    format: CurrencyFormat = LocalCurrencyFormat.current,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null
) {
    // Only the isoCode and symbol of the format reach SeldaroFormat.money. One line with an
    // ellipsis is the default, so a long amount is cut off rather than wrapped.
    Text(
        text = SeldaroFormat.money(amount.amountInSmallestUnit, format.isoCode, format.symbol),
        modifier = modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign
    )
}
