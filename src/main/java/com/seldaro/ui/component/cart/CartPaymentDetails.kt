/*
 * Renders the cart's price breakdown as three label and amount rows: subtotal, total tax and
 * applied offer. Each amount comes from a flow on the given cart view model, collected as Compose
 * state, so a row recomposes whenever its flow emits a new value. Every amount is prefixed with
 * the currency symbol, read from the shared business configuration handler on each composition.
 */
package com.seldaro.ui.component.cart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.zIndex

import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Reads and observes the view model's flows itself, so callers pass only the view model; it keeps
 * no state of its own and never writes back to the view model.
 */
@Composable
fun CartPaymentDetails(
    viewModel: CartViewModel
) {
    // collectAsState keeps the subscription only while this composable stays in composition, and
    // reading .value below ties each row's recomposition to its own flow.
    val tax = viewModel.tax.collectAsState()
    val subtotal = viewModel.subtotal.collectAsState()
    // Unlike tax and subtotal, which are printed whole, this state holds an object whose
    // offerAmount field is read.
    val appliedOffer = viewModel.appliedOffer.collectAsState()

    // Rows stack top to bottom in the fixed order subtotal, tax, offer, and no grand total row is
    // drawn here.
    Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Fixed height, full width and SpaceBetween put the label at the start edge and the amount
        // at the end edge; all three rows repeat this padding and sizing, so a layout change must
        // be made in each.
        Row(
            modifier = Modifier
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    top = 0.dp,
                    end = SeldaroDesignSystem.spacing.sm,
                    bottom = SeldaroDesignSystem.spacing.xs
                )
                .height(SeldaroDesignSystem.spacing.xxxl)
                .fillMaxWidth()
                .zIndex(0f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Subtotal",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))
            // The value is printed through its own string form with no number formatting, so the
            // decimal places shown depend on that value; a space separates the symbol from the
            // amount.
            Text(
                text = "${BusinessConfigHandler.shared().getCurrencySymbol()} ${subtotal.value}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
        }
        Row(
            modifier = Modifier
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    top = 0.dp,
                    end = SeldaroDesignSystem.spacing.sm,
                    bottom = SeldaroDesignSystem.spacing.xs
                )
                .height(SeldaroDesignSystem.spacing.xxxl)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Total Tax",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))
            // Tax follows the same pattern as subtotal: symbol, a space, then the flow's raw
            // value.
            Text(
                text = "${BusinessConfigHandler.shared().getCurrencySymbol()} ${tax.value}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
        }
        Row(
            modifier = Modifier
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    top = 0.dp,
                    end = SeldaroDesignSystem.spacing.sm,
                    bottom = SeldaroDesignSystem.spacing.xs
                )
                .height(SeldaroDesignSystem.spacing.xxxl)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Applied Offer",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxs))
            // Only this row guards against an empty value; a non-empty offerAmount is shown as its
            // text unchanged, with no minus sign added for the discount.
            Text(
                // An empty offer amount is shown as 0.0
                text = "${BusinessConfigHandler.shared().getCurrencySymbol()} ${appliedOffer.value.offerAmount.ifEmpty { 0.0 }}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
