/*
 * Shows the user's saved addresses, lets them pick one, and confirms that choice as their primary
 * address. The view model's address list and primary address are collected as Compose state. The
 * local selection starts as the primary address and is reset whenever a new primary value arrives.
 * Tapping a card changes only the local selection. The confirm bar hands that selection to the
 * view model and, in the lambda given to setPrimaryAddress, reports it to the caller and navigates
 * back. When the list is empty, an empty state replaces the list and offers a route to create an
 * address.
 */
package com.seldaro.ui.screens.address.select

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.navigation.AccountRoute
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.screens.address.component.SelectAddressCard
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

class SelectAddressScreen() {

  /**
   * The caller's onAddressSelected defaults to a no-op, so the screen still saves and navigates
   * back when no callback is given.
   */
  @Composable
  fun Content(onAddressSelected: (Address) -> Unit = {}) {
    // Both state reads below come from this single model instance, which rememberViewModel builds
    // from the factory lambda.
    val model: AddressViewModel = rememberViewModel { AddressViewModel() }
    val allAddress by model.allAddress.collectAsState()
    val primaryAddress by model.primaryAddress.collectAsState()
    val horizontalPadding = adaptiveHorizontalPadding()

    // Keying remember on primaryAddress throws away any earlier tap once the primary changes. For
    // example, if the user taps card B while primary A is still loading, the selection jumps back
    // to the primary when it arrives.
    var selectedAddress by remember(primaryAddress) { mutableStateOf(primaryAddress) }

    // Keyed on the model, retrieve runs once per model instance rather than on every
    // recomposition.
    LaunchedEffect(model) { model.retrieve() }

    Scaffold(
      topBar = ComposableSingletonsSelectAddressScreen.topBar,
      bottomBar = {
        if (selectedAddress.id.isNotEmpty()) {
          // The bar is composed only while the selection's id is non-empty, so there is nothing to
          // confirm until some address id is present.
          Surface(
              modifier = Modifier.fillMaxWidth(),
              tonalElevation = SeldaroDesignSystem.spacing.xxs,
              shadowElevation = SeldaroDesignSystem.spacing.sm,
          ) {
            PremiumCTA(
                text = "Confirm Address",
                leadingIcon = Icons.Default.Check,
                haptic = SeldaroHapticEvent.Success,
                onClick = {
                  model.setPrimaryAddress(selectedAddress) {
                    // The caller is notified before navigating back. Both steps run only when
                    // setPrimaryAddress invokes this lambda, so a call that never invokes it
                    // leaves the user on this screen.
                    onAddressSelected(selectedAddress)
                    AppNavigator.shared().navigateBackSafe()
                  }
                },
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = horizontalPadding)
                        .padding(vertical = SeldaroDesignSystem.spacing.lg),
            )
          }
        }
      },
    ) { padding ->
      Box(
          modifier = Modifier.fillMaxSize().padding(padding),
          contentAlignment = Alignment.TopStart,
      ) {
        // The loader is the Box's first child, so whichever branch follows is drawn above it.
        SeldaroLoader(model)

        // The empty branch depends only on the list, not on the selection. The bottom bar can
        // still appear here if the primary address has a non-empty id.
        if (allAddress.isEmpty()) {
          Column(
              modifier = Modifier.fillMaxSize().padding(horizontal = horizontalPadding),
              verticalArrangement = Arrangement.Center,
              horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Surface(
                modifier = Modifier.size(SeldaroDesignSystem.spacing.logoLarge),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceContainerHighest,
                tonalElevation = SeldaroDesignSystem.spacing.xxs,
            ) {
              Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Filled.LocationOff,
                    contentDescription = null,
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xxxl),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
              }
            }

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))

            Text(
                text = "No Addresses Yet",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

            Text(
                text = "Add your first delivery address to continue",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.xxxl),
            )

            Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))

            // This button only navigates to the create-address route. The screen itself does not
            // call retrieve again when the user comes back.
            PremiumCTA(
                text = AppLocalization().localization().address.createNewAddress,
                leadingIcon = Icons.Default.Add,
                haptic = SeldaroHapticEvent.Light,
                onClick = { AppNavigator.shared().navigate(AccountRoute.CreateAddress) },
                modifier = Modifier.fillMaxWidth(0.8f),
            )
          }
        } else {
          // The bottom content padding grows to 96.dp while the confirm bar is shown, so the last
          // card can scroll clear of the bar. Otherwise it stays at the lg spacing.
          LazyColumn(
              modifier = Modifier.fillMaxSize(),
              contentPadding =
                  PaddingValues(
                      start = horizontalPadding,
                      top = SeldaroDesignSystem.spacing.lg,
                      end = horizontalPadding,
                      // leave room for the confirm bar when an address is selected
                      bottom =
                          if (selectedAddress.id.isNotEmpty()) 96.dp
                          else SeldaroDesignSystem.spacing.lg,
                  ),
              verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
          ) {
            // Items are keyed by id so each card keeps its identity while the list changes.
            // Compose's lazy lists require these keys to be unique, so two addresses sharing an id
            // would break this list.
            items(
                allAddress,
                key = { it.id },
            ) { address ->
              val isSelected = selectedAddress.id == address.id

              // Selection is matched by id rather than by object equality. A card stays
              // highlighted even when the primary object differs from the list entry in other
              // fields.
              SelectAddressCard(
                  address = address,
                  isSelected = isSelected,
                  onClick = { selectedAddress = address },
              )
            }

            // This trailing spacer adds xxxl height after the last card, on top of the bottom
            // content padding set above.
            item { Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl)) }
          }
        }
      }
    }
  }
}
