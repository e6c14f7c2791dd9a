/*
 * Holds the create-post screen's fixed composable lambdas in one object, so each lambda is created
 * once and reused across recompositions. Colors are read from MaterialTheme only when a lambda is
 * composed, so they follow the current theme.
 */
package com.seldaro.communication.feed.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem

// Shared composable content used by the create-post screen.
internal object ComposableSingletonsCreatePostScreenKt {
  /**
   * JvmField exposes the lambda as a plain field with no getter.
   */
  @JvmField
  internal val composerPlaceholder: @Composable () -> Unit = {
    Text(
      text = "What's on your mind?",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * The three media icons share the xxl spacing size and differ only in glyph, color role and the
   * second argument, which is the content description that accessibility services read.
   */
  @JvmField
  internal val cameraIcon: @Composable () -> Unit = {
    Icon(Icons.Default.CameraAlt, "Camera", Modifier.size(SeldaroDesignSystem.spacing.xxl), MaterialTheme.colorScheme.primary)
  }

  @JvmField
  internal val galleryIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Image, "Gallery", Modifier.size(SeldaroDesignSystem.spacing.xxl), MaterialTheme.colorScheme.secondary)
  }

  @JvmField
  internal val videoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.VideoLibrary, "Video", Modifier.size(SeldaroDesignSystem.spacing.xxl), MaterialTheme.colorScheme.error)
  }

  /**
   * The RowScope receiver lets this be passed where row-scoped content is expected, such as a
   * Button's content slot; the label is bold bodyLarge in onPrimary.
   */
  @JvmField
  internal val postButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Post",
      color = MaterialTheme.colorScheme.onPrimary,
      style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
    )
  }
}
