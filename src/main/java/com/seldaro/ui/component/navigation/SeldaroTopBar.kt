/*
 * Lays out a screen's title bar as one fixed-height row: an optional back arrow, the leading slot,
 * the title and the trailing actions. The title's weight gives it whatever width is left, so
 * leading and actions keep their natural size and a long title ends in an ellipsis. Both slots
 * default to lambdas that the caller can replace.
 */
package com.seldaro.ui.component.navigation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ui.component.DefaultBackArrow
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Screen top bar: a back arrow when [onBack] is given, the [leading] slot, the title, then [actions].
 */
@Composable
fun SeldaroTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    leading: @Composable RowScope.() -> Unit = ComposableSingletonsSeldaroTopBarKt.seldaroTopBarLambdaFirst,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsSeldaroTopBarKt.seldaroTopBarLambdaSecond,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(SeldaroDesignSystem.spacing.touchPlus)
            .padding(horizontal = SeldaroDesignSystem.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back arrow appears only when onBack is non-null, and always before leading.
        if (onBack != null) DefaultBackArrow(onBack)
        leading()
        // weight(1f) gives the title the space left over by the other items; one line with an
        // ellipsis keeps it from wrapping inside the fixed-height bar.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = SeldaroDesignSystem.spacing.sm),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Actions come last, so the weighted title pushes them to the end of the row.
        actions()
    }
}
