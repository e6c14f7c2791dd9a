/*
 * Renders one tappable customer card whose radio button shows whether this customer is the one
 * held in the view model's selectedBannerCustomer flow. The selection is found by comparing ids,
 * not by object equality, so another Customer instance with the same id still shows as selected. A
 * tap on either the card surface or the radio button passes the same Customer to onClick. The card
 * never writes to the view model itself, so the radio button turns on only if something else
 * updates selectedBannerCustomer and the collected state triggers recomposition. Inside the fixed
 * 124.dp card, the radio button sits on the left. To its right is a details column: a shaded
 * avatar block with the name and email, then a dotted divider, then one row of phone, bar code and
 * invoice figures.
 */
package com.seldaro.ui.component.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person2
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.business.feature.customer.viewModel.CustomerViewModel
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.ui.component.visual.DottedLine
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * SelectCustomerCard is a composable function that renders a card UI for selecting a customer.
 * It displays customer information such as name, email, mobile number, bar code, and invoice count.
 * The card is selectable and triggers a callback when clicked.
 *
 * @param customer The Customer object to display.
 * @param viewModel The CustomerViewModel to manage the selected customer state.
 * @param onClick The callback function to handle selection of the customer.
 */
@Composable
fun SelectCustomerCard(
    customer: Customer,
    viewModel: CustomerViewModel,
    onClick: (Customer) -> Unit = {}
) {
    // Collect the currently selected customer from the ViewModel.
    val selectedCustomerState = viewModel.selectedBannerCustomer.collectAsState()
    // Determine if the current customer is selected.
    val isSelected = selectedCustomerState.value?.id == customer.id

    // Surface acts as the main container for the card, styled according to the design system.
    Surface(
        onClick = { onClick(customer) },
        modifier = Modifier
            .height(124.dp)
            .padding(
                start = SeldaroDesignSystem.spacing.sm,
                top = SeldaroDesignSystem.spacing.sm,
                end = SeldaroDesignSystem.spacing.sm,
            ),
        shape = SeldaroDesignSystem.shapes.large, // Large rounded corners for card look
        color = MaterialTheme.colorScheme.surfaceContainerLowest, // Background color
        shadowElevation = SeldaroDesignSystem.spacing.xs // Slight shadow
    ) {
        // Places the radio button beside the details column, both pinned to the top. A Row
        // measures children without a weight in order, each against the width still left. The
        // radio button is measured first, so the details column's fillMaxWidth takes only the
        // remainder rather than pushing the radio button off the card. If the two children were
        // swapped, the column would claim the full width and leave the radio button nothing.
        Row(verticalAlignment = Alignment.Top) {
        // Row: Contains the radio button.
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Radio button to indicate selection status.
            RadioButton(
                selected = isSelected, // Whether this customer is selected
                onClick = { onClick(customer) } // Handle click event
            )
        }
        // Column: Main vertical layout for customer details.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(
                    start = SeldaroDesignSystem.spacing.sm,
                    top = SeldaroDesignSystem.spacing.sm,
                    end = SeldaroDesignSystem.spacing.sm
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Row: Contains the customer avatar and info section.
            Row(
                modifier = Modifier
                    .height(68.dp)
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                        shape = SeldaroDesignSystem.shapes.small
                    )
                    .padding(
                        start = SeldaroDesignSystem.spacing.sm,
                        top = SeldaroDesignSystem.spacing.sm,
                        end = SeldaroDesignSystem.spacing.sm
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Box: Wrapper for the avatar icon.
                Box(
                    modifier = Modifier
                        .height(57.dp)
                        .width(57.dp)
                        .background(
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                            shape = SeldaroDesignSystem.shapes.small
                        )
                        .padding(
                            start = SeldaroDesignSystem.spacing.sm,
                            top = SeldaroDesignSystem.spacing.sm,
                            end = SeldaroDesignSystem.spacing.sm
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Icon: Displays the customer's avatar.
                    Icon(
                        modifier = Modifier
                            .fillMaxSize(),
                        imageVector = Icons.Default.Person2,
                        contentDescription = "Customer avatar",
                        tint = MaterialTheme.colorScheme.outline
                    )
                }

                // Column: Holds the customer's name and email.
                Column(
                    modifier = Modifier
                        .weight(0.5f)
                        .fillMaxHeight()
                        .padding(start = SeldaroDesignSystem.spacing.sm),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Row: Displays the customer's name.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .height(SeldaroDesignSystem.spacing.sectionGap),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The name is kept to one line and cut with an ellipsis, so a long name
                        // cannot grow the card's fixed height. The height modifier here is coerced
                        // into the constraints from the enclosing Row. That Row is fixed at
                        // spacing.sectionGap, so the text is laid out within that height rather
                        // than a full 85.dp.
                        Text(
                            text = customer.name,
                            modifier = Modifier
                                .height(85.dp)
                                .fillMaxWidth(),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Row: Displays the customer's email with icon.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .height(SeldaroDesignSystem.spacing.xxl)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Icon: Email icon.
                        Icon(
                            modifier = Modifier
                                .width(SeldaroDesignSystem.spacing.xxl)
                                .height(SeldaroDesignSystem.spacing.xxl)
                                .padding(top = SeldaroDesignSystem.spacing.xxs),
                            imageVector = Icons.Default.Email,
                            contentDescription = "Email",
                            tint = MaterialTheme.colorScheme.outline
                        )
                        // Text: Customer's email address.
                        Text(
                            text = customer.emailId,
                            modifier = Modifier
                                .height(SeldaroDesignSystem.spacing.xl)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.outline,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
            // Divider: Visual separator line.
            DottedLine()
            // Row: Displays mobile number, bar code, and invoice count with icons.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .height(SeldaroDesignSystem.spacing.xxl),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Row: Mobile number with phone icon.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .height(SeldaroDesignSystem.spacing.xxl)
                        .weight(0.5f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The three weighted cells in this row split its width by weight. Because a
                    // Row with weighted children and a bounded width hands them all the space left
                    // over, the row spans the column even without fillMaxWidth. With weights 0.5,
                    // 0.5 and 0.1, phone and bar code each get 0.5 / 1.1, about 45 percent, and
                    // the invoice cell gets about 9 percent. The icon is the same size as the row
                    // height, and its small top padding nudges the glyph downward.
                    Icon(
                        modifier = Modifier
                            .width(SeldaroDesignSystem.spacing.xxl)
                            .height(SeldaroDesignSystem.spacing.xxl)
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        imageVector = Icons.Default.Phone,
                        contentDescription = "Phone",
                        tint = MaterialTheme.colorScheme.outline
                    )
                    // The dial code and the mobile number are joined with no separator, so a dial
                    // code "+91" and a mobile "98765" show as "+9198765". Together they are cut to
                    // one line with an ellipsis, so a long number never wraps under the next cell.
                    Text(
                        text = customer.dialCode + customer.mobile,
                        modifier = Modifier
                            .wrapContentHeight()
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Row: Bar code with QR code icon.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .height(SeldaroDesignSystem.spacing.xxl)
                        .weight(0.5f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The bar code icon uses the same size, padding and tint as the phone icon, so
                    // all three cells line up at the same baseline height.
                    Icon(
                        modifier = Modifier
                            .width(SeldaroDesignSystem.spacing.xxl)
                            .height(SeldaroDesignSystem.spacing.xxl)
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        imageVector = Icons.Default.QrCodeScanner,
                        contentDescription = "bar_code",
                        tint = MaterialTheme.colorScheme.outline
                    )
                    // The bar code text is shown as stored, on a single line in the small label
                    // style. Anything wider than its roughly 45 percent share of the row is
                    // truncated with an ellipsis.
                    Text(
                        text = customer.barCode,
                        modifier = Modifier
                            .wrapContentHeight()
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Row: Invoice count with receipt icon.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .height(SeldaroDesignSystem.spacing.xxl)
                        .weight(0.1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The invoice cell has the smallest weight. It gets about one eleventh of the
                    // row width, which is less room than the other two cells for both its icon and
                    // its count.
                    Icon(
                        modifier = Modifier
                            .width(SeldaroDesignSystem.spacing.xxl)
                            .height(SeldaroDesignSystem.spacing.xxl)
                            .padding(top = SeldaroDesignSystem.spacing.xxs),
                        imageVector = Icons.Default.Receipt,
                        contentDescription = "invoice",
                        tint = MaterialTheme.colorScheme.outline
                    )
                    // The count text does not come from the customer, so every card shows the same
                    // value. Its content-wrapped height is centered in the fixed-height cell by
                    // the parent Row's CenterVertically alignment.
                    Text(
                        text = "0", // Placeholder for invoice count
                        modifier = Modifier
                            .wrapContentHeight()
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        }
    }
}
