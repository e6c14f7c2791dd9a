/*
 * Draws the customer home header bar: a tappable block shows the customer's primary address on one
 * line, and a strip of icon buttons sits on the right. An AddressViewModel supplies the primary
 * address as observable state. A one-time effect picks that address, asks the model to retrieve
 * addresses, picks again, and then calls refresh. Each change of the observed address recomposes
 * the bar and rebuilds the address text. Which right-hand buttons appear depends on which
 * callbacks are non-null, on showNotification and on the platform type from AppConfig.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.app.AppConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.util.AddressUtil
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Each of onClickAdd, onClickEdit and onClickCart sets both the click action and whether its
 * button exists at all: passing null removes the button rather than showing a disabled one.
 */
@Composable
fun CustomerHomeTopNavigation(
    address: Address? = null,
    showNotification: Boolean = true,
    onClickAdd: (() -> Unit)? = null,
    onClickEdit: (() -> Unit)? = null,
    onClickCart: (() -> Unit)? = null,
    refresh: () -> Unit = {},
    onClickAddress: () -> Unit = {}
) {
    // The model instance is also the key of the LaunchedEffect below, so the effect restarts only
    // if rememberViewModel returns a different instance.
    val model = rememberViewModel { AddressViewModel() }
    // Reading through collectAsState makes this composable recompose whenever primaryAddress emits
    // a new value, which recomputes the text on the next line.
    val primaryAddress: Address? by model.primaryAddress.collectAsState()
    // Recomputed on every recomposition with a fresh AddressUtil; primaryAddress may be null
    // before any address is chosen, and that null is passed straight to the formatter.
    val addressToDisplayInSingleLine: String = AddressUtil().getAddressToDisplayInSingleLine(primaryAddress)

    // Pick the primary address now, and again once the addresses have been retrieved
    LaunchedEffect(model) {
        // Runs before the retrieve call so the header can show an address the model already holds
        // instead of waiting for the retrieval.
        model.setPrimaryAddressForCustomer()
        model.retrieve {
            // Picking again inside the completion callback lets newly retrieved addresses replace
            // the earlier choice; refresh comes after it, so the caller reacts only once the new
            // primary address is set.
            model.setPrimaryAddressForCustomer()
            refresh()
        }
    }

    // Fixed height from logoMedium; every child below uses fillMaxHeight, so this one value sets
    // the height of the whole bar.
    Box(modifier = Modifier.fillMaxWidth().height(SeldaroDesignSystem.spacing.logoMedium), contentAlignment = Alignment.TopStart) {
        // The primary background pairs with the onPrimary text color below so the address stays
        // readable on the bar.
        Row(modifier = Modifier.fillMaxHeight().fillMaxWidth().background(MaterialTheme.colorScheme.primary), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // This is the only weighted child in its Row, so it takes all remaining width whatever
            // the 0.85 value is.
            Box(modifier = Modifier.fillMaxHeight().fillMaxWidth().weight(0.85f), contentAlignment = Alignment.TopStart) {
                Row(modifier = Modifier.fillMaxHeight().fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Inside the Row, weight overrides fillMaxWidth: 0.70 of the 0.95 total gives
                    // this column about 74% of the width, and the button row below gets about 26%.
                    // The whole column is clickable, but taps on the two IconButtons inside are
                    // taken by those buttons and do not reach onClickAddress.
                    Column(modifier = Modifier.fillMaxWidth().fillMaxHeight().weight(0.70f).clickable { onClickAddress() }) {
                        Row(modifier = Modifier.fillMaxWidth().height(SeldaroDesignSystem.spacing.minTouch), horizontalArrangement = Arrangement.Start) {
                            Box(modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch).padding(end = SeldaroDesignSystem.spacing.sm)) {
                                IconButton(
                                    onClick = {},
                                    modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                                ) {
                                }
                            }
                            Box(modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch).padding(end = SeldaroDesignSystem.spacing.sm)) {
                                IconButton(
                                    onClick = {},
                                    modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                                ) {
                                }
                            }
                        }
                        // A start padding of one minTouch lines the text up after the first icon
                        // slot instead of under it.
                        Text(
                            text = addressToDisplayInSingleLine,
                            modifier = Modifier.fillMaxWidth().padding(start = SeldaroDesignSystem.spacing.minTouch),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontStyle = FontStyle.Normal,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Start
                        )
                    }
                    // Buttons are laid out left to right in the order add, edit, cart, platform
                    // slot, notification, each one minTouch square.
                    Row(modifier = Modifier.wrapContentWidth().height(SeldaroDesignSystem.spacing.minTouch).weight(0.25f)) {
                        if (onClickAdd != null) {
                            IconButton(
                                onClick = { onClickAdd() },
                                modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                            ) {
                                ComposableSingletonsCustomerHomeTopNavigationKt.addIcon()
                            }
                        }
                        if (onClickEdit != null) {
                            IconButton(
                                onClick = { onClickEdit() },
                                modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                            ) {
                                ComposableSingletonsCustomerHomeTopNavigationKt.editIcon()
                            }
                        }
                        if (onClickCart != null) {
                            IconButton(
                                onClick = { onClickCart() },
                                modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                            ) {
                                ComposableSingletonsCustomerHomeTopNavigationKt.cartIcon()
                            }
                        }
                        // Read from the shared AppConfig on each composition, so this slot appears
                        // only when the platform type is Mobile.
                        if (AppConfig.shared().platformType == PlatformType.Mobile) {
                            IconButton(
                                onClick = {},
                                modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                            ) {
                            }
                        }
                        // showNotification defaults to true, so callers must pass false to drop
                        // this slot.
                        if (showNotification) {
                            IconButton(
                                onClick = {},
                                modifier = Modifier.width(SeldaroDesignSystem.spacing.minTouch).height(SeldaroDesignSystem.spacing.minTouch)
                            ) {
                            }
                        }
                    }
                }
            }
        }
    }
}
