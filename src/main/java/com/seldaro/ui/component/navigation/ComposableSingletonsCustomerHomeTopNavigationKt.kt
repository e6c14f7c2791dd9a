/*
 * Keeps seven composable lambdas, each drawing one rounded Material icon with a fixed content
 * description, ready to pass into top navigation slots. Each icon reads its tint from the theme's
 * onPrimary color at composition time, so it stays readable on a primary-colored bar.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PinDrop
import androidx.compose.material.icons.rounded.Scanner
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCustomerHomeTopNavigationKt {
  /**
   * Accessibility services announce the contentDescription strings, so changing them changes what
   * screen-reader users hear.
   */
  val locationIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.PinDrop,
      contentDescription = "location",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  val arrowDropDownIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ArrowDropDown,
      contentDescription = "Drop Down",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  val addIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Add,
      contentDescription = "add new items",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  /**
   * The edit and add icons differ only in vector and description; both use the onPrimary tint.
   */
  val editIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Edit,
      contentDescription = "edit item",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  val cartIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.ShoppingCart,
      contentDescription = "cart",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  val scannerIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Scanner,
      contentDescription = "Scanner",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }

  /**
   * A new icon should follow the same Icon call, with its own description and the same tint.
   */
  val notificationIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Notifications,
      contentDescription = "Notification",
      tint = MaterialTheme.colorScheme.onPrimary,
    )
  }
}
