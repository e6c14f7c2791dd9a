/*
 * Shows a list of events from EventViewModel with a search row, a footer you tap to open a
 * calendar in a bottom sheet, and navigation to an event's detail. When the screen first appears
 * it asks the view model to retrieve events, and it recomposes whenever allEvents emits a new
 * list. Tapping a card first stores the selection in the view model and then navigates with that
 * event's id. The calendar's day, month and year are remembered state local to Content and are
 * only passed back into CalendarPicker.
 */
package com.seldaro.communication.event.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.communication.event.viewModel.EventViewModel
import com.seldaro.ui.component.calendar.CalendarPicker
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.communication.event.ui.component.EventCard
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.theme.SeldaroDesignSystem
import androidx.compose.runtime.LaunchedEffect

/**
 * Holds no fields; all screen state lives in the composition of Content.
 */
class EventListScreen {

    @Composable
    fun Content() {
        // The factory lambda builds the EventViewModel that this screen reads events from and
        // records selections on.
        val viewModel: EventViewModel = rememberViewModel { EventViewModel() }
        // collectAsState turns the allEvents stream into Compose state, so each emission
        // recomposes the list below.
        val events   by viewModel.allEvents.collectAsState()
        // remember keeps the typed text across recompositions but not after Content leaves the
        // composition.
        val search = remember { mutableStateOf("") }
        // Becomes true when the footer is tapped and false on dismissal or when a day is picked.
        val showCalendar = remember { mutableStateOf(false) }
        // Day, month and year are kept separately: onMonthChanged updates month and year together,
        // while only onDateSelected changes the day.
        val calDay = remember { mutableStateOf(9) }
        val calMonth = remember { mutableStateOf(2) }
        val calYear = remember { mutableStateOf(2026) }
        // The key true never changes, so retrieve runs once when Content enters the composition
        // and not on each recomposition.
        LaunchedEffect(true) { viewModel.retrieve() }
        // The sheet exists only while the flag is true, so setting it to false is what removes it.
        if (showCalendar.value) {
            ModalBottomSheet(onDismissRequest = { showCalendar.value = false }, sheetState = rememberModalBottomSheetState()) {
                // Picking a day stores it and closes the sheet in one step, while paging between
                // months updates month and year and leaves the sheet open.
                CalendarPicker(calDay.value, calMonth.value, calYear.value, onDateSelected = { calDay.value = it; showCalendar.value = false }, onMonthChanged = { m, y -> calMonth.value = m; calYear.value = y })
                Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.xxl))
            }
        }
        Scaffold(floatingActionButton = { FloatingActionButton(onClick = {}) { Icon(imageVector = Icons.Default.Add, contentDescription = null) } }) {
            // padding(it) applies the content padding that Scaffold passes in.
            Column(modifier = Modifier.fillMaxSize().padding(it)) {
                SeldaroTopBar(title = "All Events", onBack = { AppNavigator.shared().navigateBackSafe() })
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.xs), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm)) {
                    // weight(1f) gives the field the width left over after the fixed-size search
                    // button.
                    OutlinedTextField(value = search.value, onValueChange = { search.value = it }, modifier = Modifier.weight(1f).height(SeldaroDesignSystem.spacing.touchCompact), placeholder = { Text(text = "Search") }, leadingIcon = { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) }, singleLine = true, shape = SeldaroDesignSystem.shapes.medium, colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow, unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow, focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant, unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)))
                    IconButton(onClick = {}, modifier = Modifier.size(SeldaroDesignSystem.spacing.minTouch).background(color = MaterialTheme.colorScheme.primary, shape = SeldaroDesignSystem.shapes.medium)) { Icon(imageVector = Icons.Outlined.Search, contentDescription = "Search", tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(22.dp)) }
                }
                // weight(1f) gives the list the space between the search row and the footer, which
                // keeps the footer at the bottom.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Keying by id keeps item identity stable when the list changes, so ids must
                    // be unique because LazyColumn rejects duplicate keys.
                    items(events, key = { it.id }) { event -> EventCard(event = event, onClick = { viewModel.selectEvent(event); AppNavigator.shared().navigate(SeldaroAppNavRoute.eventDetail, NavArgs(id = event.id)) }) }
                }
                // clickable comes before padding, so the vertical padding is part of the tappable
                // area too.
                Column(modifier = Modifier.fillMaxWidth().clickable { showCalendar.value = true }.padding(vertical = SeldaroDesignSystem.spacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "Show calendar", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text = "Drag to see upcoming events", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
