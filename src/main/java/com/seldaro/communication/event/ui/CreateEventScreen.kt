/*
 * Renders a form for creating an event and submits it through EventViewModel. Each text field is
 * backed by its own remembered string state, which the field shows as its value and overwrites on
 * every edit. Pressing the button reads those states, trims them, and passes them with the fixed
 * event type to createEvent, along with a callback that navigates back. The top bar's back action
 * also navigates back. Nothing is validated here, so an empty field is passed on as an empty
 * string.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.ui.component.button.SeldaroButton
import com.seldaro.ui.component.input.SeldaroTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * The class holds no fields; all form state lives inside Content and is scoped to its composition.
 */
class CreateEventScreen {

    @Composable
    fun Content() {
        val model = rememberViewModel { EventViewModel() }
        // Each state is wrapped in remember so typed text survives recomposition; without it a new
        // empty state would be created on every recomposition and the field would be wiped after
        // each keystroke.
        val titleState = remember { mutableStateOf("") }
        val descriptionState = remember { mutableStateOf("") }
        val dateTimeState = remember { mutableStateOf("") }
        val endDateTimeState = remember { mutableStateOf("") }
        val locationState = remember { mutableStateOf("") }
        // No input field edits the event type, so it keeps its initial value.
        val eventTypeState = remember { mutableStateOf("IN_PERSON") }
        val meetingLinkState = remember { mutableStateOf("") }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top bar sits outside the scrolling column, so it stays in place while the form
            // scrolls beneath it.
            SeldaroTopBar(
                title = "Create Event",
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )

            // Padding is applied before verticalScroll, so it pads the viewport as a whole rather
            // than scrolling along with the fields.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SeldaroTextField(
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    label = "Event Title"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                SeldaroTextField(
                    value = descriptionState.value,
                    onValueChange = { descriptionState.value = it },
                    label = "Description"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                // The label's example only guides the user; the text is sent as typed, apart from
                // trimming, and is not parsed here.
                SeldaroTextField(
                    value = dateTimeState.value,
                    onValueChange = { dateTimeState.value = it },
                    label = "Date & Time (e.g. Monday, June 25 · 3:30 – 4:00pm)"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                SeldaroTextField(
                    value = endDateTimeState.value,
                    onValueChange = { endDateTimeState.value = it },
                    label = "End Date & Time"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                SeldaroTextField(
                    value = locationState.value,
                    onValueChange = { locationState.value = it },
                    label = "Location"
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.md))
                // If this is left blank, an empty string is sent as the link rather than null.
                SeldaroTextField(
                    value = meetingLinkState.value,
                    onValueChange = { meetingLinkState.value = it },
                    label = "Meeting Link (optional)"
                )
                // The larger xxl gap visually separates the submit button from the last input
                // field.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxl))
                // Trimming strips outer whitespace, so "  Standup " is sent as "Standup" and a
                // field holding only spaces is sent as "". The event type is passed untrimmed
                // because its value never changes.
                SeldaroButton(
                    text = "Create Event",
                    onClick = {
                        // Leave the screen once the event has been created.
                        model.createEvent(
                            title = titleState.value.trim(),
                            description = descriptionState.value.trim(),
                            dateTime = dateTimeState.value.trim(),
                            endDateTime = endDateTimeState.value.trim(),
                            location = locationState.value.trim(),
                            meetingType = eventTypeState.value,
                            meetingLink = meetingLinkState.value.trim()
                        ) { AppNavigator.shared().navigateBackSafe() }
                    }
                )
                // The xxxl spacer adds room below the button so it can be scrolled clear of the
                // bottom edge.
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xxxl))
            }
        }
    }
}
