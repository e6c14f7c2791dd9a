/*
 * Holds fixed composable lambdas for the select-address screen: the top app bar, an empty-state
 * icon and an add-address card. Each is a val of an object, so it is created once and reused on
 * every composition. The lambdas nest: topBar hands topBarTitle and backButton to TopAppBar,
 * backButton wraps backIcon, and addAddressCard uses addAddressRow as its card content, which
 * places addAddressIcon inside a Surface. Clicks go to the shared AppNavigator, which navigates
 * back or opens AccountRoute.CreateAddress. Only noAddressesIcon is not used by another member
 * here.
 */
package com.seldaro.ui.screens.address.select

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.navigation.AccountRoute
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/** Stateless composable lambdas shared by the select-address screen. */
internal object ComposableSingletonsSelectAddressScreen {
  /**
   * Takes no parameters, so topBar can pass it straight into the title slot.
   */
  @JvmField
  internal val topBarTitle: @Composable () -> Unit = @Composable {
    Text(text = "Select Delivery Address", fontWeight = FontWeight.Bold)
  }

  /**
   * Passed to backButton as the IconButton's content.
   */
  @JvmField
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * Tapping calls navigateBackSafe on the shared navigator. remember keeps the same onClick lambda
   * across recompositions, so IconButton gets a stable instance.
   */
  @JvmField
  internal val backButton: @Composable (() -> Unit) = @Composable {
    IconButton(onClick = remember {
      { AppNavigator.Companion.shared().navigateBackSafe() }
    }, content = backIcon)
  }

  /**
   * The container color is read from MaterialTheme when this runs, so the bar follows the current
   * color scheme.
   */
  @JvmField
  internal val topBar: @Composable (() -> Unit) = @Composable {
    TopAppBar(title = topBarTitle,
        navigationIcon = backButton,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface))
  }

  /**
   * Empty-state icon. The Box fills all available space and centers the icon, which is sized by
   * spacing.massive and tinted primary.
   */
  @JvmField
  internal val noAddressesIcon: @Composable () -> Unit = @Composable {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Icon(imageVector = Icons.Default.LocationOn, contentDescription = "No Addresses", modifier =
          Modifier.size(SeldaroDesignSystem.spacing.massive), tint =
          MaterialTheme.colorScheme.primary)
    }
  }

  /**
   * Tinted onPrimary because addAddressRow places it on a Surface colored primary. The full-size
   * Box centers the plus inside that Surface.
   */
  @JvmField
  internal val addAddressIcon: @Composable () -> Unit = @Composable {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Icon(imageVector = Icons.Default.Add, contentDescription = "Add Address", modifier =
          Modifier.size(SeldaroDesignSystem.spacing.xxl), tint =
          MaterialTheme.colorScheme.onPrimary)
    }
  }

  /**
   * Its ColumnScope receiver matches the content slot of SeldaroElevatedCard in addAddressCard.
   */
  @JvmField
  internal val addAddressRow: @Composable (ColumnScope.() -> Unit) = @Composable {
    Row(modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
        verticalAlignment = Alignment.CenterVertically) {
      // A minTouch-sized square that holds addAddressIcon.
      Surface(modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch), shape =
          SeldaroDesignSystem.shapes.small, color = MaterialTheme.colorScheme.primary, content =
          addAddressIcon)
      Text(text = "Add New Address", style = MaterialTheme.typography.titleMedium, color =
          MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.SemiBold)
    }
  }

  /**
   * Its LazyItemScope receiver means it is emitted as an item of a lazy list. Tapping it navigates
   * to AccountRoute.CreateAddress, and remember keeps that click lambda stable.
   */
  @JvmField
  internal val addAddressCard: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SeldaroElevatedCard(onClick = remember {
      { AppNavigator.Companion.shared().navigate(AccountRoute.CreateAddress) }
    }, modifier = Modifier.fillMaxWidth(), shape =
        SeldaroDesignSystem.shapes.medium, colors =
        CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer), content =
        addAddressRow)
  }
}
