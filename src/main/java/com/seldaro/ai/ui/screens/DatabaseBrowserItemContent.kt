/*
 * Draws one row of a paged table: a running row number, then one cell per name in columns, read
 * from the row map. Because the page number and column list come from MutableState, changing
 * either redraws the row. Numeric columns are right-aligned on one line; other columns are
 * left-aligned and may wrap to two lines.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun LazyItemScope.DatabaseBrowserItemContent(
    index: Int,
    items: List<Map<String, String?>>,
    displayRows: List<Map<String, String?>>,
    pageSize: Int,
    currentPage: MutableState<Int>,
    columns: MutableState<List<String>>,
) {
    val rowIndex = index
    val row = items[rowIndex]
    // Even indices stay transparent and odd ones use the hover colour, which stripes the rows;
    // index 3 is shaded.
    val background = if (rowIndex % 2 == 0) Color.Transparent else AiTheme.colors.hover
    // The row number counts from one across pages: page 2 with pageSize 50 at index 0 shows 101.
    Row(
        modifier =
            Modifier
                .background(background)
                .padding(horizontal = 0.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Row number
        Text(
            text = (currentPage.value * pageSize + rowIndex + 1).toString(),
            modifier = Modifier.width(50.dp).padding(horizontal = AiSpacing.sm),
            color = AiTheme.colors.textTertiary,
            textAlign = TextAlign.Center,
            style = AiTheme.type.codeSmall,
        )
        columns.value.forEach { col ->
            val value = row[col]
            // A missing key and a null value both read as null, so both show NULL in the tertiary
            // colour set below.
            val displayValue = value ?: "NULL"
            val isNumber = isNumericColumn(col)
            // Values are capped at 200 characters: a 250-character value shows its first 200
            // followed by "...", while one of exactly 200 is left unchanged.
            val truncated = displayValue.take(200).let { if (displayValue.length > 200) "$it..." else it }
            Text(
                text = truncated,
                modifier = Modifier.width(col.columnWidth()).padding(horizontal = AiSpacing.sm),
                color = if (value == null) AiTheme.colors.textTertiary else AiTheme.colors.textPrimary,
                textAlign = if (isNumber) TextAlign.End else TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (isNumber) 1 else 2,
                style = AiTheme.type.codeSmall,
            )
        }
    }
    // The row at displayRows' last index gets no trailing divider.
    if (rowIndex < displayRows.lastIndex) {
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
    }
}
