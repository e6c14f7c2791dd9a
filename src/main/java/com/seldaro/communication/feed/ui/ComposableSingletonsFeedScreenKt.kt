/*
 * Holds the feed screen's fixed composables: the add icon for starting a new post and the message
 * shown in the list when there are no posts.
 */
package com.seldaro.communication.feed.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem

// Shared composable content used by the feed screen.
internal object ComposableSingletonsFeedScreenKt {
  /**
   * The tint is onPrimary, which contrasts only against a primary-colored container.
   */
  @JvmField
  internal val newPostIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, "New Post", tint = MaterialTheme.colorScheme.onPrimary)
  }

  /**
   * The LazyItemScope receiver lets this serve as an item's content in a lazy list; the box fills
   * the width, pads by the minTouch spacing and centers its child.
   */
  @JvmField
  internal val emptyFeedMessage: @Composable LazyItemScope.() -> Unit = {
    Box(
            modifier = Modifier
          .fillMaxWidth()
          .padding(SeldaroDesignSystem.spacing.minTouch),
            contentAlignment = Alignment.Center
          ) {
      // TextAlign.Center also centers each wrapped line, since the Box alignment only centers the
      // text block as a whole.
      Text(
        text = "No posts yet. Tap + to share something!",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
      )
    }
  }
}
