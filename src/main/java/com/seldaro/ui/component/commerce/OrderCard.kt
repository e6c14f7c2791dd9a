/*
 * Renders one order as a card with the banner business's name and locality, the last update time,
 * the status, the item count and price, an expandable detail line, and two action buttons. Data
 * comes from the passed Order plus lookups: price and address from shared repositories on each
 * composition, and the banner business through a BusinessViewModel callback into local state. The
 * primary button advances the status one step through OrderViewModel. Reject opens a confirmation
 * dialogue whose Done button cancels the order with a typed reason. In both paths success
 * navigates back and failure shows a localized alert, and the card's own state lives in remember.
 */
package com.seldaro.ui.component.commerce

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.business.feature.business.viewModel.BusinessViewModel
import com.seldaro.commerce.feature.address.repository.AddressRepository
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.alert.viewModel.AlertViewModel
import com.seldaro.commerce.feature.inventory.productPrice.repository.ProductPriceRepository
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import com.seldaro.ui.component.alert.AlertDialogue
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.button.SeldaroButtonVariant
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.component.image.ImageView
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.visual.DottedLine
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The card never edits order itself: status changes go through OrderViewModel, and onClick is
 * handed the same order instance when the header row or the image is tapped.
 */
@Composable
fun OrderCard(
    business: Business,
    order: Order,
    viewModel: BusinessViewModel,
    onClick: (Order) -> Unit
) {
    // Passes business both as the key and to the constructor, so the view model it yields is built
    // for this card's business.
    val orderViewModel = rememberViewModel(business) {
        OrderViewModel(business)
    }

    // No key is given, so this view model is not tied to the business or the order; Reject calls
    // showAlert on it and both dialogue buttons call dismissAlert on it.
    val alertViewModel = rememberViewModel {
        AlertViewModel()
    }

    // Only the repository handle is remembered; the lookup on the next line is not, so it runs
    // again on every recomposition.
    val productPriceRepository = remember { ProductPriceRepository.shared() }
    // May be null; the price text below then falls back to empty strings for both symbol and
    // amount, which leaves a single space.
    val price = productPriceRepository.findById(order.pricingId)

    // Holds the business fetched for order.selectedBannerBusinessId; it stays null until the
    // callback fires, so meanwhile the name line is empty and the address lookup receives an empty
    // id.
    var isSelected by remember { mutableStateOf<Business?>(null) }
    // Toggled by tapping the summary row; true adds the extra item-count line and swaps the arrow
    // icon and its description.
    var expanded by remember { mutableStateOf<Boolean>(false) }
    // Holds the id of the order whose reject dialogue may show, and null means none; only the
    // Reject button sets it.
    var alert by remember { mutableStateOf<String?>(null) }
    // Reason text typed in the dialogue; Cancel leaves it untouched, so reopening the dialogue
    // shows what was typed before.
    var reasonDescription by remember { mutableStateOf<String>("") }

    // Keyed on the banner id, so the fetch reruns whenever the order's banner changes; an empty id
    // skips the fetch and isSelected keeps whatever it held.
    LaunchedEffect(order.selectedBannerBusinessId) {
        if (order.selectedBannerBusinessId.isNotEmpty()) {
            // The callback's business parameter shadows the composable's business argument only
            // inside this lambda; the fetched value is stored in isSelected, which triggers
            // recomposition.
            viewModel.getBusinessById(order.selectedBannerBusinessId) { business ->
                isSelected = business
            }
        }
    }

    // Label and target status of the primary action button
    val (text, status) = when (order.status) {
        // A placed order shows "Preparing" and asks for AWAITING_FULFILMENT when pressed; the next
        // two lines follow the same one-step pattern.
        OrderStatus.PLACED -> "Preparing" to OrderStatus.AWAITING_FULFILMENT
        OrderStatus.AWAITING_FULFILMENT -> "Shipping" to OrderStatus.AWAITING_SHIPMENT
        OrderStatus.AWAITING_SHIPMENT -> "Shipped" to OrderStatus.SHIPPED
        // SHIPPED maps to itself, so pressing requests the status the order already has; any other
        // value, including null or CANCELLED, falls to the else branch, shows "Accept" and targets
        // PLACED.
        OrderStatus.SHIPPED -> "Shipped" to OrderStatus.SHIPPED
        else -> "Accept" to OrderStatus.PLACED
    }

    // heightIn sets only a floor of 190dp; taller content, such as the expanded line, still grows
    // the card.
    Column(
        modifier = Modifier
            .heightIn(min = 190.dp)
            .padding(SeldaroDesignSystem.spacing.sm)
            .fillMaxWidth()
    ) {
        // Background and clip use the same small shape, and padding comes after them, so the
        // content is inset inside the rounded surface rather than drawn over its edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                    shape = SeldaroDesignSystem.shapes.small
                )
                .clip(SeldaroDesignSystem.shapes.small)
                .padding(SeldaroDesignSystem.spacing.md)
        ) {
            // The dialogue composes only while alert equals this order's id, so in a list each
            // card owns its own dialogue and one card's Reject does not open another's.
            if (alert == order.id) {
                AlertDialogue(
                    alertViewModel
                ) {
                    SeldaroFilledCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight()
                            .background(
                                color = MaterialTheme.colorScheme.surfaceContainerLowest,
                                shape = SeldaroDesignSystem.shapes.large
                            ),
                        shape = SeldaroDesignSystem.shapes.large,
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(SeldaroDesignSystem.spacing.lg),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .height(SeldaroDesignSystem.spacing.huge)
                                    .width(SeldaroDesignSystem.spacing.huge)
                                    .padding(SeldaroDesignSystem.spacing.sm),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.QuestionMark,
                                    contentDescription = "Confirmation",
                                    tint = MaterialTheme.colorScheme.primary
                                )

                            }
                            Text(
                                text = AppLocalization().localization().order.orderConfirmTitle,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                            // weight(1f) inside the dialogue's Column lets the message box take
                            // the height left after the icon and title.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .padding(top = SeldaroDesignSystem.spacing.xl)
                            ) {
                                Text(
                                    text = AppLocalization().localization().order.orderConfirmMessage,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                            // The field stores the text as typed; the description sent on cancel
                            // is trimmed, so it has no leading or trailing whitespace.
                            SeldaroTextField(
                                value = reasonDescription,
                                placeholder = "Reason Description",
                                contentDescription = "Reason Description",
                                onValueChange = { reasonDescription = it }
                            )
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(SeldaroDesignSystem.spacing.avatarMedium)
                                    .padding(
                                        start = SeldaroDesignSystem.spacing.sm,
                                        end = SeldaroDesignSystem.spacing.sm
                                    ),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(SeldaroDesignSystem.spacing.avatarMedium)
                                        .padding(top = SeldaroDesignSystem.spacing.lg)
                                        .weight(0.5f),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Cancel only dismisses the alert: no status update is sent
                                    // and the typed reason is kept.
                                    SeldaroButton(
                                        "Cancel",
                                        {
                                            alertViewModel.dismissAlert()
                                        },
                                        variant = SeldaroButtonVariant.Secondary
                                    )
                                }
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(SeldaroDesignSystem.spacing.avatarMedium)
                                        .padding(top = SeldaroDesignSystem.spacing.lg)
                                        .weight(0.5f),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    SeldaroButton(
                                        AppLocalization().localization().button.doneButton,
                                        {
                                            // Cancelling always sends the INVENTORY_ISSUE reason
                                            // code whatever is typed; only the trimmed description
                                            // varies between cancellations.
                                            orderViewModel.updateStatus(
                                                order,
                                                OrderStatus.CANCELLED,
                                                OrderReason.INVENTORY_ISSUE,
                                                reasonDescription.trim()
                                            ) { success ->
                                                if (success) {
                                                    // On success the current screen is left through
                                                    // navigateBackSafe.
                                                    AppNavigator.shared().navigateBackSafe()
                                                } else {
                                                    // On failure the user stays here and sees the same
                                                    // localized title and message that the primary
                                                    // button uses.
                                                    AlertHandler.shared().showAlert(
                                                        AppLocalization().localization().order.orderAlertTitle,
                                                        AppLocalization().localization().order.orderAlertMessage
                                                    )
                                                }
                                            }
                                            // Runs right after updateStatus is called, not inside
                                            // its callback, so the dialogue is dismissed whether
                                            // the update later succeeds or fails.
                                            alertViewModel.dismissAlert()
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top

            ) {
                // fillMaxWidth through then makes the content column span the card's width, so the
                // rows below can split it by weight.
                Column(
                    modifier = Modifier
                        .then(
                            Modifier
                                .fillMaxWidth()
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Both this row and the image box inside it call onClick with the same order,
                    // so a tap anywhere in the header opens the order.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onClick(order)
                            },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The image box has its own clickable; a tap on the image is handled
                        // there, and it calls the same onClick.
                        Box(
                            modifier = Modifier
                                .size(SeldaroDesignSystem.spacing.avatarMedium)
                                .background(
                                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                                    shape = SeldaroDesignSystem.shapes.small
                                )
                                .clip(
                                    shape = SeldaroDesignSystem.shapes.small
                                )
                                .clickable {
                                    onClick(order)
                                },
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The image is the banner business id's media, owned by the order's
                            // business.
                            ImageView(
                                id = order.selectedBannerBusinessId,
                                businessId = order.businessId,
                            )
                        }
                        Spacer(modifier = Modifier.width(SeldaroDesignSystem.spacing.sm))
                        // weight(1f) gives the text column the row's remaining width, so the
                        // status label on the right keeps its natural size.
                        Column(
                            modifier = Modifier
                                .then(
                                    Modifier
                                        .weight(1f)
                                ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Empty until the banner business arrives through the LaunchedEffect
                            // callback.
                            Text(
                                text = isSelected?.name ?: "",
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontWeight = FontWeight.SemiBold
                                )
                            )

                            // Remembered in place so each card fetches the shared repository
                            // handle once; the lookup below still runs on every recomposition.
                            val addressRepository = remember { AddressRepository.shared() }

                            // Location of the banner business, not of the card's owner
                            val address = addressRepository.findById(isSelected?.addressId ?: "")

                            // Drops missing or empty parts before joining: city "Springfield" with
                            // an empty state gives "Springfield", both set gives "Springfield,
                            // IL", and neither gives an empty string.
                            val locality = listOfNotNull(
                                address?.city?.takeIf { it.isNotEmpty() },
                                address?.state?.takeIf { it.isNotEmpty() }
                            ).joinToString(", ")

                            // The line is left out entirely when both parts are missing, instead
                            // of rendering a blank label.
                            if (locality.isNotEmpty()) {
                                Text(
                                    text = locality,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }

                            // updatedAt is shown exactly as stored on the order; no date
                            // formatting happens in this card.
                            Text(
                                text = order.updatedAt,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // Shows the enum constant's name, such as AWAITING_SHIPMENT, or nothing
                        // when status is null.
                        Text(
                            text = order.status?.name ?: "",
                            modifier = Modifier.padding(start = SeldaroDesignSystem.spacing.sm),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                    DottedLine()
                    // The whole summary row is the toggle for expanded; the clickable comes before
                    // background and padding, so the entire padded area responds to taps.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                expanded = !expanded
                            }
                            .background(
                                color = MaterialTheme.colorScheme.tertiaryContainer,
                                shape = SeldaroDesignSystem.shapes.extraSmall
                            )
                            .padding(SeldaroDesignSystem.spacing.sm),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Counts ids in the comma-separated orderItemIds, dropping blank parts:
                        // "a,,b, " splits into four parts, keeps two and shows "2 Item(s)"; an
                        // empty string gives one blank part and shows "0 Item(s)".
                        Text(
                            text = "${order.orderItemIds.split(",")
                                .filter { it.isNotBlank() }.size} Item(s)",
                            modifier = Modifier.weight(2f),
                            fontWeight = FontWeight.Medium
                        )
                        // With symbol "$" and finalPrice 12.5 this renders "$ 12.5"; with no price
                        // found only the separating space remains.
                        Text(
                            text = "${price?.currencySymbol ?: ""} ${price?.finalPrice?.toString() ?: ""}",
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Medium
                        )
                        // The icon and its content description both follow expanded, so the
                        // description always names the action that the next tap performs.
                        Icon(
                            imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = if (expanded) "Collapse order details" else "Expand order details",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    if (expanded) {
                        Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xs))
                        // Recomputes the same count as the summary row with a lowercase label;
                        // this line is the only content the expanded state adds.
                        Text(
                            text = "${order.orderItemIds.split(",").filter { it.isNotBlank() }.size} item(s)",
                            modifier = Modifier.padding(SeldaroDesignSystem.spacing.sm),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.md))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = SeldaroDesignSystem.spacing.xs),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically

                    ) {
                        SeldaroButton(
                            "Reject",
                            {
                                // alert is set before showAlert, so the gate already matches
                                // order.id when the dialogue is asked to show.
                                alert = order.id
                                alertViewModel.showAlert()
                            },
                            variant = SeldaroButtonVariant.Secondary
                        )
                        SeldaroButton(
                            text,
                            {
                                // Uses the target status chosen by the when above; success
                                // navigates back and failure shows the localized alert, as in the
                                // cancel path.
                                orderViewModel.updateStatus(order, status) { success ->
                                    if (success) {
                                        AppNavigator.shared().navigateBackSafe()
                                    } else {
                                        AlertHandler.shared().showAlert(
                                            AppLocalization().localization().order.orderAlertTitle,
                                            AppLocalization().localization().order.orderAlertMessage
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.height(SeldaroDesignSystem.spacing.iconCompact)
                        )
                    }
                }
            }
        }

    }
}
