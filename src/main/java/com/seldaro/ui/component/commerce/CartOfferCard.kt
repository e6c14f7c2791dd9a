/*
 * Renders one cart offer as a card whose checkbox applies or removes that offer through
 * CartViewModel. The cart total and the applied offer are collected as Compose state, so a change
 * to either recomposes the card and recomputes whether the checkbox is enabled. Checking calls
 * applyOffer and unchecking calls resetOffer, while the checkbox's own checked flag is held
 * locally and read from the view model only on first composition.
 */
package com.seldaro.ui.component.commerce

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.input.CheckBoxInput
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun CartOfferCard(
	offer: Offer,
	viewModel: CartViewModel,
) {
	// The checked state starts from the view model's applied offer and then lives in this card's
	// composition. It keeps this card enabled after its own offer fills appliedOffer and disables the
	// other cards.
	val isChecked = remember { mutableStateOf(viewModel.appliedOffer.value == offer) }
	val totalAmountState = viewModel.totalAmount.collectAsState()
	val appliedOfferState = viewModel.appliedOffer.collectAsState()
	// A minimum that is not a number becomes null and then 0.0, so it never blocks the offer; with
	// "50" and a total of 49.99 the card stays disabled unless it is already checked.
	val minimumAmount = offer.minimumAmount.toDoubleOrNull()
	// Enabled when the cart meets the minimum and no offer is applied yet, or when this offer is checked
	val isApplicable =
		(
			(minimumAmount ?: 0.0) <= totalAmountState.value &&
				appliedOfferState.value.offerAmount.isEmpty()
			) || isChecked.value
	SeldaroFilledCard(
		modifier =
			Modifier
				.fillMaxWidth()
				.height(SeldaroDesignSystem.spacing.logoMedium)
				.padding(SeldaroDesignSystem.spacing.xs)
				.background(
					color = MaterialTheme.colorScheme.surfaceContainerLowest,
					shape = SeldaroDesignSystem.shapes.small,
				),
		colors =
			CardDefaults.cardColors(
				containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
				contentColor = MaterialTheme.colorScheme.onSurface,
				disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
			),
		content = {
			Row(
				modifier =
					Modifier
						.fillMaxWidth()
						.height(90.dp)
						.padding(SeldaroDesignSystem.spacing.sm),
				verticalAlignment = Alignment.CenterVertically,
			) {
				Column(
					modifier =
						Modifier
							.fillMaxHeight()
							.fillMaxWidth()
							.padding(
								start = SeldaroDesignSystem.spacing.sm,
								top = 0.dp,
								end = 0.dp,
								bottom = 0.dp,
							),
					verticalArrangement = Arrangement.Top,
					horizontalAlignment = Alignment.Start,
				) {
					// Label text is the offer's description; state and enabled both come from the
					// values computed above, so a disabled card still shows its checked flag.
					CheckBoxInput(
						label = offer.description,
						state = isChecked.value,
						enabled = isApplicable,
					) {
						// Setting the local flag before calling the view model keeps the box
						// showing the user's choice even before appliedOffer and totalAmount emit
						// new values.
						isChecked.value = it
						if (it) {
							viewModel.applyOffer(offer)
						} else {
							// Unchecking goes through resetOffer, so the other cards enable again
							// only once appliedOffer's offerAmount is empty.
							viewModel.resetOffer()
						}
					}
				}
			}
		},
	)
}
