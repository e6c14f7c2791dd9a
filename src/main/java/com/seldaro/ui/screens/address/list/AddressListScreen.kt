/*
 * Shows the addresses held by an AddressViewModel in a scrolling list inside a Scaffold with a top
 * bar and an add button. Content gets the view model, collects its allAddress state and asks it to
 * retrieve, and the list redraws whenever that state changes. Tapping a card stores the address in
 * the view model as the one to edit and then navigates to the update route. The add button goes
 * straight to the create route.
 */
package com.seldaro.ui.screens.address.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.navigation.AccountRoute
import com.seldaro.ui.component.address.AddressCard
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The user's saved addresses. Tapping one opens it for editing; the add button opens the create
 * form. With no addresses a location icon fills the screen.
 */
class AddressListScreen {
    @Composable
    fun Content() {
        val model = rememberViewModel { AddressViewModel() }
        val allAddress by model.allAddress.collectAsState()
        // Used as list content padding rather than a modifier, so the cards are inset while the
        // list still fills the width.
        val horizontalPadding = adaptiveHorizontalPadding()

        // Keyed on model, so retrieve runs on first composition and again only if a different
        // model instance comes back; recomposition alone does not fetch again.
        LaunchedEffect(model) { model.retrieve() }

        Scaffold(
            topBar = ComposableSingletonsAddressListScreenKt.topBar,
            floatingActionButton = {
                FloatingActionButton(
                    onClick = { AppNavigator.shared().navigate(AccountRoute.CreateAddress) },
                    content = ComposableSingletonsAddressListScreenKt.addAddressIcon,
                )
            },
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                SeldaroLoader(model)
                // The branch depends only on allAddress being empty, not on loading, so the
                // empty-state icon shows for any empty list.
                if (allAddress.isEmpty()) {
                    ComposableSingletonsAddressListScreenKt.emptyStateIcon()
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            horizontal = horizontalPadding,
                            vertical = SeldaroDesignSystem.spacing.lg,
                        ),
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                    ) {
                        // Keys are address ids, so they must be unique in the list (LazyColumn
                        // throws on a repeated key). The update route carries no argument, so
                        // setEditAddress must run before navigating for the address to reach that
                        // screen.
                        items(allAddress, key = { it.id }) { address ->
                            AddressCard(
                                address = address,
                                onClick = {
                                    model.setEditAddress(it)
                                    AppNavigator.shared().navigate(AccountRoute.UpdateAddress)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
