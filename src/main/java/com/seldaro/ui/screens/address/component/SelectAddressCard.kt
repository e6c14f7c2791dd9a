/*
 * Draws one selectable address card: a radio button beside the address, rendered as a single
 * formatted string. The caller owns the selection state, and tapping either the card surface or
 * the radio button hands the same address back through onClick.
 */
package com.seldaro.ui.screens.address.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.address.util.AddressUtil
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * isSelected alone sets the radio state. A click only reports the address, so the caller must
 * update its selection for the radio to change.
 */
@Composable
fun SelectAddressCard(
    address: Address,
    isSelected: Boolean,
    onClick: (Address) -> Unit
) {
    // The 90dp height includes the sm padding on both sides, and the inner Box fills whatever
    // space remains.
    Column(
        modifier = Modifier
            .height(90.dp)
            .padding(SeldaroDesignSystem.spacing.sm)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // The clip sits before clickable, so the click ripple stays inside the same small rounded
        // shape as the background.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxSize()
                .background(
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                    shape = SeldaroDesignSystem.shapes.small,
                )
                .clip(SeldaroDesignSystem.shapes.small)
                .clickable(
                    onClick = { onClick(address) }
                )
        ) {

            Row(modifier = Modifier) {
                // The radio button has its own click handler, so tapping it gives the same result
                // as tapping the card.
                RadioButton(
                    selected = isSelected,
                    onClick = { onClick(address) }
                )

                Column(modifier = Modifier.fillMaxSize()) {
                    Row(modifier = Modifier) {
                        // weight(1f) gives the text the row's remaining width, and maxLines = 3
                        // lets the single-line string wrap onto up to three lines.
                        Text(
                            text = AddressUtil().getAddressToDisplayInSingleLine(address),
                            modifier = Modifier
                                .fillMaxSize()
                                .weight(1f),
                            maxLines = 3
                        )
                    }
                }
            }
        }
    }
}
