/*
 * Renders a QR code that encodes a store link on the configured domain for the given business,
 * sized to fill its parent with large top and bottom spacing.
 */
package com.seldaro.ui.component.image

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.seldaro.core.app.AppConfig
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.ui.theme.SeldaroDesignSystem

import io.github.alexzhirkevich.qrose.rememberQrCodePainter

@Composable
fun BusinessQRCode(business: Business?) {
    // The business number becomes the id query value; with a null business, Kotlin's template
    // writes the text null, giving a link like domain/stores?id=null.
    val paint = rememberQrCodePainter("${AppConfig.shared().domainUrl}/stores?id=${business?.businessNumber}")

    // The accessibility description also interpolates the name, so it reads "null" when either the
    // business or its name is absent.
    Image(
        painter = paint,
        contentDescription = "Barcode for business ${business?.name}",
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(top = SeldaroDesignSystem.spacing.lg, bottom = SeldaroDesignSystem.spacing.lg)
    )
}
