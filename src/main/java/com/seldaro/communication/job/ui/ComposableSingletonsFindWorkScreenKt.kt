/*
 * Provides fixed composable pieces for a find-work screen: a circular post-job button, search bar
 * parts, a filter icon, section headers, a horizontal services row and a bottom spacer. Each piece
 * is a val lambda inside an object, so one instance is created when the object is first used and
 * the same instance is passed on every recomposition. postJobButton takes postJobIcon as its
 * content. Colors and type styles are read from MaterialTheme each time a lambda is composed, and
 * sizes come from SeldaroDesignSystem.spacing.
 */
package com.seldaro.communication.job.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The LazyItemScope lambdas below can only be invoked where that receiver is in scope, such as
 * inside a lazy list item; the others take no receiver and fit any composable slot.
 */
object ComposableSingletonsFindWorkScreenKt {
  /**
   * Tinted onPrimary because postJobButton draws it on a primary container; the "Post Job" text is
   * the icon's content description.
   */
  internal val postJobIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.Add,
          "Post Job",
          tint = MaterialTheme.colorScheme.onPrimary,
      )
  }

  /**
   * A click goes through AppNavigator.shared() to the route "friendly/work/post" with a freshly
   * built, empty NavArgs. Modifier.size gives both width and height touchPlus, so with CircleShape
   * the button is a circle.
   */
  internal val postJobButton: @Composable () -> Unit = {
      FloatingActionButton(
          onClick = { AppNavigator.shared().navigate("friendly/work/post", NavArgs()) },
          modifier = Modifier.size(SeldaroDesignSystem.spacing.touchPlus),
          shape = CircleShape,
          containerColor = MaterialTheme.colorScheme.primary,
          content = postJobIcon,
      )
  }

  /**
   * Shares onSurfaceVariant with searchIcon, so the hint text and the search glyph match.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
      Text("Search here...", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val searchIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.Search,
          "Search",
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  /**
   * Unlike searchIcon, this is tinted onPrimary, so it reads only on a primary-colored background.
   */
  internal val filterIcon: @Composable () -> Unit = {
      Icon(
          Icons.Default.Tune,
          "Filter",
          tint = MaterialTheme.colorScheme.onPrimary,
      )
  }

  /**
   * SpaceBetween on a full-width row pushes the bold title to the start and "View all" to the end,
   * with lg side padding and sm vertical padding.
   */
  internal val popularServicesHeader: @Composable LazyItemScope.() -> Unit = {
      Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
          horizontalArrangement = Arrangement.SpaceBetween,
      ) {
          Text(
              "Popular Services",
              color = MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
          )
          Text(
              "View all",
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.labelSmall,
          )
      }
  }

  /**
   * The LazyRow and its trailing md Spacer are both emitted from this single item lambda.
   */
  internal val popularServicesRow: @Composable LazyItemScope.() -> Unit = {
      LazyRow(
          modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.lg),
          horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.lg),
      ) {
          // This list is rebuilt each time the LazyRow content runs; because the key is the title,
          // titles must stay distinct, since lazy lists reject duplicate keys.
          val services = listOf(
              "Logo Design" to Icons.Default.Brush,
              "Development" to Icons.Default.Code,
              "Video Editing" to Icons.Default.Videocam,
          )
          // Each service is keyed by its title
          items(services, key = { it.first }) { (title, icon) ->
              ServiceItem(title, icon)
          }
      }
      Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
  }

  /**
   * Same layout and styles as popularServicesHeader; only the title text differs.
   */
  internal val partTimeHeader: @Composable LazyItemScope.() -> Unit = {
      Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
          horizontalArrangement = Arrangement.SpaceBetween,
      ) {
          Text(
              "Part time",
              color = MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
          )
          Text(
              "View all",
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.labelSmall,
          )
      }
  }

  /**
   * Same layout and styles as popularServicesHeader; only the title text differs.
   */
  internal val oneTimeWorkHeader: @Composable LazyItemScope.() -> Unit = {
      Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
          horizontalArrangement = Arrangement.SpaceBetween,
      ) {
          Text(
              "One time work",
              color = MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
          )
          Text(
              "View all",
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.labelSmall,
          )
      }
  }

  /**
   * Adds a gap of spacing.fabBottomSafe. Placed as a list item, it lengthens the scroll range by
   * that height, so earlier items can be scrolled further up.
   */
  internal val fabBottomSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(
          modifier = Modifier.height(SeldaroDesignSystem.spacing.fabBottomSafe),
      )
  }
}
