/*
 * Maps app concepts such as sales, invoices, products, stores, offers and settings to Material
 * rounded icon vectors. Screens refer to one named entry here instead of picking icons directly.
 * Every entry is a getter-only property, so AppIcons stores no icons itself and reads the Icons
 * library property on each access. Changing the icon behind an entry changes it everywhere that
 * entry is used.
 */
package com.seldaro.ui.icon

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.CurrencyRupee
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Handshake
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.LocalOffer
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Store
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Has no state, so its properties can be read from composable and non-composable code alike
 * without setup.
 */
object AppIcons {
    val sale: ImageVector get() = Icons.Rounded.PointOfSale
    /**
     * Taken from the AutoMirrored set instead of Rounded, so this receipt icon flips horizontally
     * in right-to-left layouts while the other entries do not.
     */
    val invoice: ImageVector get() = Icons.AutoMirrored.Rounded.ReceiptLong
    val product: ImageVector get() = Icons.Rounded.Widgets
    val category: ImageVector get() = Icons.Rounded.Category
    val subCategory: ImageVector get() = Icons.Rounded.AccountTree
    val inventory: ImageVector get() = Icons.Rounded.Inventory2
    val employee: ImageVector get() = Icons.Rounded.Badge
    val customer: ImageVector get() = Icons.Rounded.Groups
    val relation: ImageVector get() = Icons.Rounded.Handshake
    val store: ImageVector get() = Icons.Rounded.Store
    /**
     * shop and store are separate entries with different icons, Storefront and Store, so the two
     * can be changed independently.
     */
    val shop: ImageVector get() = Icons.Rounded.Storefront
    val order: ImageVector get() = Icons.Rounded.ShoppingBag
    val offer: ImageVector get() = Icons.Rounded.LocalOffer
    /**
     * Always the rupee symbol. It does not follow the device locale or any currency setting.
     */
    val currency: ImageVector get() = Icons.Rounded.CurrencyRupee
    val account: ImageVector get() = Icons.Rounded.AccountBalanceWallet
    val theme: ImageVector get() = Icons.Rounded.Palette
    val home: ImageVector get() = Icons.Rounded.Home
    val printer: ImageVector get() = Icons.Rounded.Print
    val notification: ImageVector get() = Icons.Rounded.Notifications
    val channels: ImageVector get() = Icons.Rounded.Hub
}
