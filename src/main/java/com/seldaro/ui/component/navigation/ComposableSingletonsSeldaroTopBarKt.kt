package com.seldaro.ui.component.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Both lambdas draw nothing; passing one leaves that row slot blank.
 */
internal object ComposableSingletonsSeldaroTopBarKt {
  // Empty row slot content.
  val seldaroTopBarLambdaFirst: @Composable RowScope.() -> Unit = {
  }

  // Empty row slot content.
  val seldaroTopBarLambdaSecond: @Composable RowScope.() -> Unit = {
  }
}
