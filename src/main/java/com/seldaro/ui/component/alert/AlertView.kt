/*
 * Renders the app-wide alert dialogue from the state held in an AlertViewModel, collecting six
 * model values into Compose state so any change in the model recomposes the dialogue. Two flags
 * pick the look, and isSuccess wins over isConfirmation: a primary-tinted check, a primary-tinted
 * question mark, or otherwise an error-tinted cross. The title and message sit under the icon. A
 * bottom button row calls the model's positive or negative callback and then asks the model to
 * dismiss the alert. A Cancel button appears only for confirmations, while the Done button is
 * always shown.
 */
package com.seldaro.ui.component.alert

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.commerce.feature.alert.viewModel.AlertViewModel
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.locale.AppLocalization

@Composable
fun AlertView() {
    // The factory lambda builds the model that rememberViewModel hands back; every state value and
    // both button actions below go through this one instance.
    val model: AlertViewModel = rememberViewModel { AlertViewModel() }
    // Each result is a Compose State read through .value further down, so a read during
    // composition makes this view recompose when that model value changes.
    val isSuccess = model.isSuccess.collectAsState()
    val isConfirmation = model.isConfirmation.collectAsState()
    val title = model.title.collectAsState()
    val message = model.message.collectAsState()
    val onPositiveClick = model.onPositiveClick.collectAsState()
    val onNegativeClick = model.onNegativeClick.collectAsState()
    // Same precedence as the icon: success or confirmation gives primary, and only the case with
    // both flags false gives error, e.g. isSuccess=false, isConfirmation=true gives primary.
    val tintColor = if (isSuccess.value)  MaterialTheme.colorScheme.primary
        else if (isConfirmation.value)  MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.error

    // The model goes to AlertDialogue as well, and the modifier lets the container shrink down to
    // the none spacing but never grow past 350.dp.
    com.seldaro.ui.component.alert.AlertDialogue(
        viewModel = model,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shape = com.seldaro.ui.theme.SeldaroDesignSystem.shapes.large
            )
            .heightIn(
                com.seldaro.ui.theme.SeldaroDesignSystem.spacing.none,
                350.dp
            )
    ) {
        // fillMaxHeight lets the card take all the height the dialogue allows, so the weighted
        // message box below has space to expand into, up to the 350.dp cap.
        com.seldaro.ui.component.card.SeldaroFilledCard(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    shape = com.seldaro.ui.theme.SeldaroDesignSystem.shapes.large
                )
                .fillMaxHeight(),
            shape = com.seldaro.ui.theme.SeldaroDesignSystem.shapes.medium,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
            ),

            ){
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.sm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A fixed square of the huge spacing holds the status icon, padded by sm and
                // outlined in the tint chosen above.
                Box(
                    modifier = Modifier
                        .height(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.huge)
                        .width(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.huge)
                        .padding(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.sm)
                        .border(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.none,tintColor, CircleShape),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Nested checks mirror tintColor: a true isSuccess shows the check even when
                    // isConfirmation is also true.
                    if (isSuccess.value) {
                        Icon(
                            imageVector = Icons.Rounded.Check,
                            contentDescription = "Success",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    } else {
                        if (isConfirmation.value) {
                            Icon(
                                imageVector = Icons.Rounded.QuestionMark,
                                contentDescription = "Confirmation",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.Clear,
                                contentDescription = "Error",
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
                Text(
                    text = title.value,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                // weight(1f) gives the message box whatever column height is left after the icon,
                // title and fixed-height button row, which keeps the buttons at the bottom of the
                // card.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .weight(1f)
                        .padding(top = com.seldaro.ui.theme.SeldaroDesignSystem.spacing.xl),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Message
                    Text(
                        text = message.value,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // The row height is fixed to avatarMedium so the weighted message box above always
                // leaves room for the buttons.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.avatarMedium)
                        .padding(
                            start = com.seldaro.ui.theme.SeldaroDesignSystem.spacing.sm,
                            end = com.seldaro.ui.theme.SeldaroDesignSystem.spacing.sm
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both button boxes carry weight 0.5, so with Cancel present they split the
                    // row in half. Without it, Done takes the whole width, because weights are
                    // shared out relative to their sum (0.5 / 0.5).
                    if (isConfirmation.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.avatarMedium)
                                .padding(top = com.seldaro.ui.theme.SeldaroDesignSystem.spacing.lg)
                                .weight(0.5f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The remember keys are the State holders, not their values. The
                            // lambda reads onNegativeClick.value when clicked, so it calls
                            // whichever callback the model holds at that moment.
                            val onCancel = remember(onNegativeClick, model) {
                                {
                                    // The caller's callback runs before dismissal; if it throws,
                                    // dismissAlert is never reached and the alert stays up.
                                    onNegativeClick.value()
                                    model.dismissAlert()
                                }
                            }
                            com.seldaro.ui.component.button.SeldaroButton(
                                text = "Cancel",
                                onClick = onCancel,
                                variant = com.seldaro.ui.component.button.SeldaroButtonVariant.Secondary
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(com.seldaro.ui.theme.SeldaroDesignSystem.spacing.avatarMedium)
                            .padding(top = com.seldaro.ui.theme.SeldaroDesignSystem.spacing.lg)
                            .weight(0.5f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The Done label comes from the localization bundle, which is looked up
                        // again each time this box recomposes.
                        val localization = AppLocalization().localization()
                        val doneButton = localization.button.doneButton
                        // Built the same way as onCancel: the current positive callback runs
                        // first, then the alert is dismissed, so Done closes the dialogue for
                        // success, error and confirmation alerts alike.
                        val onDone = remember(onPositiveClick, model) {
                            {
                                onPositiveClick.value()
                                model.dismissAlert()
                            }
                        }
                        com.seldaro.ui.component.button.SeldaroButton(
                            text = doneButton,
                            onClick = onDone
                        )
                    }
                }
            }
        }
    }
}
