/*
 * Holds the theme settings screen's composable pieces as fixed lambda values in one object, so
 * each piece is created once and reused across recompositions. The pieces nest: topBar puts
 * topBarTitle and backButton into a TopAppBar, and backButton in turn wraps backIcon. Likewise,
 * themePreviewCard wraps themePreviewContent, which lays out three Surfaces filled by the swatch
 * lambdas. The headers and the card have a LazyItemScope receiver, so they serve as lazy list item
 * content. Text is looked up through seldaroString with "ui" keys, and colours are read from
 * MaterialTheme during composition, so the preview shows whichever scheme is active.
 */
package com.seldaro.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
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

import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Shared composable pieces of the theme settings screen: top bar, section headers
 * and the colour preview card.
 */
internal object ComposableSingletonsThemeSettingsScreenKt {

  /**
   * The title text is looked up by key at composition time, so it follows the current locale.
   */
  val topBarTitle: @Composable () -> Unit = {
      Text(
          text = seldaroString("ui", "theme_settings"),
          fontWeight = FontWeight.Bold,
      )
  }

  /**
   * The content description is a fixed literal and is what accessibility services announce for
   * this icon.
   */
  val backIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * remember keeps one onClick lambda instance across recompositions, so IconButton keeps getting
   * the same instance. AppNavigator.shared() is called only when the button is clicked, not while
   * composing.
   */
  val backButton: @Composable () -> Unit = {
      IconButton(
          onClick = remember { { AppNavigator.shared().navigateBackSafe() } },
          content = backIcon,
      )
  }

  /**
   * The opt-in is needed because TopAppBar is marked experimental in Material3. Its container is
   * set to the plain surface colour.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  val topBar: @Composable () -> Unit = {
      TopAppBar(
          title = topBarTitle,
          navigationIcon = backButton,
          colors = TopAppBarDefaults.topAppBarColors(
              containerColor = MaterialTheme.colorScheme.surface
          ),
      )
  }

  /**
   * The bottom padding of spacing.sm separates this title from the list content that follows it.
   */
  val themeModeHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
          text = seldaroString("ui", "theme_mode"),
          modifier = Modifier.padding(bottom = SeldaroDesignSystem.spacing.sm),
          color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium,
      )
  }

  /**
   * Unlike themeModeHeader, this header adds a Spacer of spacing.sm above its text to separate it
   * from the item before it. Apart from that its text style matches themeModeHeader, so a style
   * change to one needs to be made in both to keep them alike.
   */
  val previewHeader: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
      Text(
          text = seldaroString("ui", "preview"),
          modifier = Modifier.padding(bottom = SeldaroDesignSystem.spacing.sm),
          color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.titleMedium,
      )
  }

  /**
   * The Box fills its Surface, so Center alignment places the label in the middle of the swatch.
   * The onPrimaryContainer colour pairs the text with the primaryContainer fill set on the
   * Surface.
   */
  val primarySwatch: @Composable () -> Unit = {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          Text(
              text = seldaroString("ui", "primary"),
              color = MaterialTheme.colorScheme.onPrimaryContainer,
              style = MaterialTheme.typography.labelMedium,
          )
      }
  }

  /**
   * Same layout as primarySwatch, with onSecondaryContainer text to match the secondaryContainer
   * fill.
   */
  val secondarySwatch: @Composable () -> Unit = {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          Text(
              text = seldaroString("ui", "secondary"),
              color = MaterialTheme.colorScheme.onSecondaryContainer,
              style = MaterialTheme.typography.labelMedium,
          )
      }
  }

  /**
   * Same layout as primarySwatch, with onTertiaryContainer text to match the tertiaryContainer
   * fill.
   */
  val tertiarySwatch: @Composable () -> Unit = {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          Text(
              text = seldaroString("ui", "tertiary"),
              color = MaterialTheme.colorScheme.onTertiaryContainer,
              style = MaterialTheme.typography.labelMedium,
          )
      }
  }

  /**
   * The ColumnScope receiver fits the card's content slot. The inner Column adds spacing.lg
   * padding and puts a spacing.md gap between the title and the swatch row.
   */
  val themePreviewContent: @Composable ColumnScope.() -> Unit = {
      Column(
          modifier = Modifier
              .fillMaxWidth()
              .padding(SeldaroDesignSystem.spacing.lg),
          verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
      ) {
          Text(
              text = seldaroString("ui", "theme_preview"),
              color = MaterialTheme.colorScheme.onSurface,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.titleMedium,
          )
          // One swatch per container colour of the current scheme
          Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
          ) {
              // Each of the three swatches takes weight(1f), so they share the row's width left
              // after the two spacing.sm gaps equally. For example, with a 300dp row and an 8dp
              // gap, each swatch is (300 − 16) / 3 ≈ 94.7dp wide. weight is available here because
              // the Row's scope is the receiver.
              Surface(
                  modifier = Modifier
                      .weight(1f)
                      .height(SeldaroDesignSystem.spacing.avatar),
                  shape = SeldaroDesignSystem.shapes.small,
                  color = MaterialTheme.colorScheme.primaryContainer,
                  content = primarySwatch,
              )
              // This swatch uses the same size and shape as the primary one and is filled with
              // secondaryContainer.
              Surface(
                  modifier = Modifier
                      .weight(1f)
                      .height(SeldaroDesignSystem.spacing.avatar),
                  shape = SeldaroDesignSystem.shapes.small,
                  color = MaterialTheme.colorScheme.secondaryContainer,
                  content = secondarySwatch,
              )
              // This swatch, the last of the three, is filled with tertiaryContainer.
              Surface(
                  modifier = Modifier
                      .weight(1f)
                      .height(SeldaroDesignSystem.spacing.avatar),
                  shape = SeldaroDesignSystem.shapes.small,
                  color = MaterialTheme.colorScheme.tertiaryContainer,
                  content = tertiarySwatch,
              )
          }
      }
  }

  /**
   * The arguments are positional, so they must follow SeldaroElevatedCard's parameter order. The
   * lowest surface container colour sets the card apart from the surface-coloured top bar.
   */
  val themePreviewCard: @Composable LazyItemScope.() -> Unit = {
      SeldaroElevatedCard(
          Modifier.fillMaxWidth(),
          SeldaroDesignSystem.shapes.medium,
          CardDefaults.elevatedCardColors(
              containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
          ),
          themePreviewContent,
      )
  }
}
