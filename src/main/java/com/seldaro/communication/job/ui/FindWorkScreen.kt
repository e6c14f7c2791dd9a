package com.seldaro.communication.job.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
private fun ServiceItem(name: String, icon: ImageVector) {
  // A fixed width keeps items aligned in a row. With maxLines = 1 below, long names are clipped
  // rather than wrapped.
  Column(
      Modifier.width(SeldaroDesignSystem.spacing.rowHeight),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
        modifier =
            Modifier.size(SeldaroDesignSystem.spacing.touchPlus)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center,
    ) {
      Icon(
          imageVector = icon,
          contentDescription = name,
          modifier = Modifier.size(SeldaroDesignSystem.spacing.sectionGap),
          tint = MaterialTheme.colorScheme.primary,
      )
    }
    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
    Text(
        name,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
  }
}
