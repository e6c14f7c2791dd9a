/*
 * Shows the current auth user's favorite products as a grid of tiles, or an empty-state prompt
 * when there are none. Content reads the user from AuthViewModel and builds a FavoriteViewModel
 * for that user's id. Once the id is non-empty it asks that view model to load favorites, and the
 * screen redraws from the view model's favorites state. Tapping a tile opens the product screen
 * with its productId, and tapping its heart asks the view model to remove that favorite, reporting
 * the outcome through the shared AlertHandler. FavoriteItemCard draws one tile and only forwards
 * its two clicks.
 */
package com.seldaro.ui.screens.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.favorite.viewModel.FavoriteViewModel
import com.seldaro.core.feature.favorite.model.Favorite
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.component.image.AsyncImageView
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.locale.SeldaroMoneyText
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.adaptive.isAtLeastMediumWidth
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

import androidx.compose.runtime.LaunchedEffect

class FavoritesListScreen {
    @Composable
    fun Content() {
        // These alert strings are looked up here, during composition, so the removal callbacks
        // below capture ready text instead of resolving it when the alert fires.
        val successTitle = seldaroString("ui", "success")
        val errorTitle = seldaroString("ui", "error")
        val removedFromFavoritesMessage =
            seldaroString("ui", "removed_from_favorites_message")

        val authViewModel = rememberViewModel { AuthViewModel() }
        val user = authViewModel.authUser.collectAsState()

        // The user id is both the remember key and the constructor argument, so the favorites view
        // model is tied to whichever id is current when it is created.
        val viewModel = rememberViewModel(user.value.id) {
            FavoriteViewModel(user.value.id)
        }

        val favoritesList = viewModel.favorites.collectAsState()
        val horizontalPadding = adaptiveHorizontalPadding()
        val useWideGrid = isAtLeastMediumWidth()

        // Runs again whenever the user id changes. An empty id skips the load, so nothing is
        // fetched until a real id arrives.
        LaunchedEffect(user.value.id) {
            if (user.value.id.isNotEmpty()) {
                viewModel.loadFavorites()
            }
        }

        // The back action in the top bar and the empty-state button both call navigateBackSafe.
        Scaffold(
            topBar = {
                SeldaroTopBar(
                    title = seldaroString("ui", "favorites"),
                    onBack = { AppNavigator.shared().navigateBackSafe() }
                )

            }

        ) { paddingValues ->

            if (favoritesList.value.isEmpty()) {
                // The empty list state is shown whenever the list holds no items, which also
                // covers the time before the first load returns.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .padding(horizontal = horizontalPadding),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {

                    // This is a circular badge holding a faded heart outline, with the icon drawn
                    // at half the primary color's alpha.
                    Surface(
                        modifier = Modifier.size(SeldaroDesignSystem.spacing.logoLarge),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHighest,
                        tonalElevation = SeldaroDesignSystem.spacing.xxs,
                        content = {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.FavoriteBorder,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                                    modifier = Modifier.size(80.dp)
                                )
                            }
                        }
                    )

                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))

                    Text(
                        text = seldaroString("ui", "no_favorites_yet"),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

                    Text(
                        text = seldaroString("ui", "items_you_favorite_will_appear_here"),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.xxxl)
                    )

                    Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))

                    val browseProducts = seldaroString("ui", "browse_products")
                    // The lambda is remembered without keys, so the button gets the same callback
                    // instance on every recomposition.
                    val navigateListProduct = remember<() -> Unit> {
                        {
                            AppNavigator.shared().navigateBackSafe()
                        }
                    }

                    // The button spans 80% of the column's width and fires a light haptic when
                    // pressed.
                    PremiumCTA(
                        text = browseProducts,
                        onClick = navigateListProduct,
                        leadingIcon = Icons.Default.ShoppingBag,
                        modifier = Modifier.fillMaxWidth(0.8f),
                        haptic = SeldaroHapticEvent.Light
                    )
                }

            } else {
                // The grid uses three columns at medium width or wider and two columns otherwise.
                // For example, a phone in portrait gets two tiles per row, and a wider layout gets
                // three.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (useWideGrid) 3 else 2),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        start = horizontalPadding,
                        top = SeldaroDesignSystem.spacing.lg,
                        end = horizontalPadding,
                        bottom = SeldaroDesignSystem.spacing.lg
                    ),
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                    horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
                ) {
                    // Each favorite's id is its item key. This keeps a tile's remembered state
                    // with its item when others are removed, and it also means ids must be unique,
                    // because the lazy grid rejects duplicate keys.
                    items(
                        favoritesList.value,
                        key = { it.id }
                    ) { item ->
                        val navigateProduct = remember(item) {
                            {
                                // Only the productId is passed, so the product screen loads the
                                // product itself rather than reusing the fields shown on this
                                // tile.
                                AppNavigator.shared().navigate("product", NavArgs(productId = item.productId))
                            }
                        }
                        // This callback is rebuilt whenever the item, the view model or any alert
                        // string changes, so a changed locale or a reused slot never shows stale
                        // text or removes the wrong favorite.
                        val removeFavorite = remember(
                            viewModel,
                            item,
                            successTitle,
                            removedFromFavoritesMessage,
                            errorTitle
                        ) {
                            {
                                // Removal goes through the view model using the favorite's own id,
                                // not the product id. On failure, the error callback's argument is
                                // used as the alert body under the error title.
                                viewModel.removeFavorite(
                                    favoriteId = item.id,
                                    onSuccess = {
                                        AlertHandler.shared().showAlert(
                                            successTitle,
                                            removedFromFavoritesMessage
                                        )
                                    },
                                    onError = {
                                        AlertHandler.shared()
                                            .showAlert(errorTitle, it)
                                    }
                                )
                            }
                        }
                        FavoriteItemCard(
                            favorite = item,
                            onClickFavorite = navigateProduct,
                            onClickRemove = removeFavorite
                        )
                    }
                }
            }
        }
    }
}

/** A favorite product tile: image, name and price, with a heart to remove it. */
@Composable
private fun FavoriteItemCard(
    favorite: Favorite,
    onClickFavorite: () -> Unit,
    onClickRemove: () -> Unit,
) {
    // Tapping anywhere on the card opens the product. The heart button sits on top of the card and
    // handles its own tap.
    SeldaroElevatedCard(
        onClick = onClickFavorite,
        modifier = Modifier.fillMaxWidth(),
        shape = SeldaroDesignSystem.shapes.medium,
    ) {
        // The 1:1 aspect ratio makes every image area square, so tiles in a row line up whatever
        // the source image size is.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            // An empty image URL falls back to a placeholder instead of an image load.
            if (favorite.productImage.isNotEmpty()) {
                AsyncImageView(favorite.productImage)
            } else {
                ComposableSingletonsFavoritesListScreenKt.imagePlaceholder()
            }
            // The remove button is overlaid in the top-right corner of the image area.
            IconButton(onClick = onClickRemove, modifier = Modifier.align(Alignment.TopEnd)) {
                // The nearly opaque surface behind the heart keeps it readable over any image.
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)) {
                    ComposableSingletonsFavoritesListScreenKt.removeFavoriteIcon()
                }
            }
        }
        Column(modifier = Modifier.padding(SeldaroDesignSystem.spacing.md)) {
            // Long product names are capped at two lines and end with an ellipsis.
            Text(
                text = favorite.productName,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The price is drawn with the money text component in the primary color, directly
            // under the name.
            SeldaroMoneyText(
                amount = favorite.productPrice,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
