/*
 * Renders an Html value as a full-width column of up to three Text rows: h1, then p, then br,
 * always in that order. A field that is null is simply skipped, so an Html whose three fields are
 * all null produces an empty column.
 */
package com.seldaro.ui.component.html

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.core.feature.web.Html
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun HtmlContent(content: Html) {
    Column(
        modifier = Modifier.fillMaxWidth().wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading has no top padding, so when present it starts flush with the top of the
        // column.
        content.h1?.let { text ->
            Text(
                text = text,
                modifier = Modifier.wrapContentHeight().fillMaxWidth(),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
        }

        // The xs top padding is applied even when h1 is null, so a lone paragraph still starts
        // slightly below the column top.
        content.p?.let { text ->
            Text(
                text = text,
                modifier = Modifier.wrapContentHeight()
                    .fillMaxWidth()
                    .padding(top = SeldaroDesignSystem.spacing.xs),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The br text is laid out in a box whose height is fixed to the sm spacing value, so it
        // acts as a vertical gap of that size whatever the string holds.
        content.br?.let { text ->
            Text(
                text = text,
                modifier = Modifier.height(SeldaroDesignSystem.spacing.sm).fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
