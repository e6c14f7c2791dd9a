/*
 * Shows a tappable card for the location held in the AddressViewModel's pickedLocation flow, and a
 * dialog for typing that location's latitude and longitude. AddressLocationInput collects the
 * flow, shows either an empty prompt or the current values, and forwards each change to onChange.
 * Tapping the card sets a local flag that composes LocationCoordinateDialog. The dialog keeps its
 * own text and error state, checks each edit with validateLatitude or validateLongitude, and
 * passes the parsed numbers back on save. The saved pair becomes a LocationCoordinate that is
 * stored in the model and sent to onChange, and the flag is cleared to close the dialog.
 */
package com.seldaro.ui.component.address

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocation
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.core.feature.address.model.LocationCoordinate
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Location picker that opens a coordinate input dialog backed by [AddressViewModel].
 *
 * Design: [SeldaroElevatedCard] with conditional empty / confirmed states.
 *
 * @param model    [AddressViewModel] — defaults to `rememberViewModel { AddressViewModel() }`.
 * @param onChange Called whenever the picked coordinates change; receives an empty
 *                 [LocationCoordinate] while nothing has been picked.
 */
@Composable
fun AddressLocationInput(
    model: AddressViewModel = rememberViewModel { AddressViewModel() },
    onChange: (LocationCoordinate) -> Unit
) {
    // Recomposes whenever pickedLocation emits; a null value is treated throughout as nothing
    // picked.
    val coords     = model.pickedLocation.collectAsState()
    // Local flag, not kept in the model: true composes the dialog below, and both the card click
    // and the dialog callbacks write it.
    val showDialog = remember { mutableStateOf(false) }

    // Keyed on the coordinate value, so it runs on first composition and again each time the value
    // changes, giving onChange an empty LocationCoordinate while the model holds null.
    LaunchedEffect(coords.value) { onChange(coords.value ?: LocationCoordinate()) }

    if (showDialog.value) {
        // Seeds the dialog from the current coordinate, using 0.0 when none is set. On confirm,
        // the coordinate's fourth argument lists longitude before latitude, so lat 40.5 and lng
        // -3.7 give the string "-3.7,40.5".
        LocationCoordinateDialog(
            initialLatitude = coords.value?.latitude ?: 0.0,
            initialLongitude = coords.value?.longitude ?: 0.0,
            onDismiss = { showDialog.value = false },
            onConfirm = { lat, lng ->
                val coordinate = LocationCoordinate(lat, lng, "Point", "$lng,$lat")
                model.setPickedLocation(coordinate)
                onChange(coordinate)
                showDialog.value = false
            }
        )
    }

    // The whole card is the click target that opens the dialog.
    SeldaroElevatedCard(
        onClick = { showDialog.value = true },
        modifier = Modifier.fillMaxWidth().height(SeldaroDesignSystem.spacing.logoLarge),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
        ),
        shape = SeldaroDesignSystem.shapes.medium,
    ) {
        // Missing coordinates fall back to 0.0 so the check below covers both null and zero.
        val lat = coords.value?.latitude ?: 0.0
        val lng = coords.value?.longitude ?: 0.0

        // Either value being exactly 0.0 selects the empty prompt, so a stored point with lat 0.0
        // and lng 12.0 is shown as not picked.
        if (lat == 0.0 || lng == 0.0) {
            Column(
                Modifier.fillMaxSize().padding(SeldaroDesignSystem.spacing.lg),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.AddLocation,
                    contentDescription = "Pick Location",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.huge)
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))
                Text(
                    "Tap to Pick Location",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(SeldaroDesignSystem.spacing.xs))
                Text(
                    "Get precise coordinates for delivery",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // Shown once both values are non-zero; prints them as raw Double text.
            Row(
                Modifier.fillMaxSize().padding(SeldaroDesignSystem.spacing.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {
                // Has empty content, so only its size, shape and container color show.
                Surface(
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.massive),
                    shape = SeldaroDesignSystem.shapes.small,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {}
                // weight(1f) gives this column the width left over, keeping the edit icon at the
                // row's end.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xs)
                ) {
                    Text(
                        "Location Picked",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        "Lat: $lat",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "Lng: $lng",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Change Location",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(SeldaroDesignSystem.spacing.xl)
                )
            }
        }
    }
}

/**
 * Edits a coordinate pair as text and reports it only through onConfirm. Save stays disabled
 * unless both fields are non-blank and neither has an error, and a value that still fails to parse
 * is sent as 0.0. Dismissing by tapping outside or pressing Cancel calls onDismiss without saving.
 */
@Composable
private fun LocationCoordinateDialog(
    initialLatitude: Double,
    initialLongitude: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    // remember has no keys, so the initial values are read only when the dialog enters
    // composition; because the caller removes the dialog on close, each reopen seeds them again. A
    // 0.0 start becomes an empty field so the placeholder shows.
    val latitudeInput = remember { mutableStateOf(if (initialLatitude == 0.0) "" else initialLatitude.toString()) }
    val longitudeInput = remember { mutableStateOf(if (initialLongitude == 0.0) "" else initialLongitude.toString()) }
    // Errors start null and are set only by edits, so an untouched prefilled field enables Save
    // without being validated.
    val latitudeError = remember { mutableStateOf<String?>(null) }
    val longitudeError = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.AddLocation, contentDescription = null) },
        title = { Text("Pick Location") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)) {
                Text(
                    text = "Enter the latitude and longitude coordinates for this address.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Text and its error are updated in the same callback, so isError and the
                // supporting text follow the latest edit; supportingText is null when there is no
                // error, leaving no helper row.
                OutlinedTextField(
                    value = latitudeInput.value,
                    onValueChange = {
                        latitudeInput.value = it
                        latitudeError.value = validateLatitude(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Latitude") },
                    placeholder = { Text("-90 to 90") },
                    leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                    isError = latitudeError.value != null,
                    supportingText = latitudeError.value?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // Same flow as the latitude field, checked against the wider longitude range.
                OutlinedTextField(
                    value = longitudeInput.value,
                    onValueChange = {
                        longitudeInput.value = it
                        longitudeError.value = validateLongitude(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Longitude") },
                    placeholder = { Text("-180 to 180") },
                    leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                    isError = longitudeError.value != null,
                    supportingText = longitudeError.value?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirm(
                        latitudeInput.value.toDoubleOrNull() ?: 0.0,
                        longitudeInput.value.toDoubleOrNull() ?: 0.0
                    )
                },
                enabled =
                    latitudeInput.value.isNotBlank() &&
                        longitudeInput.value.isNotBlank() &&
                        latitudeError.value == null &&
                        longitudeError.value == null
            ) { Text("Save Location") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Checks blank first, then parsing, then range, returning the first message that applies or null
 * when valid. Bounds are inclusive: "90" and "-90" pass, "90.1" fails the range check, and "abc"
 * fails parsing.
 */
private fun validateLatitude(value: String): String? {
    if (value.isBlank()) return "Latitude is required"
    val latitude = value.toDoubleOrNull() ?: return "Enter a valid number"
    return if (latitude < -90.0 || latitude > 90.0) "Must be between -90 and 90" else null
}

/**
 * Mirrors validateLatitude with inclusive bounds of -180 and 180, so "180" passes and "-180.5"
 * fails.
 */
private fun validateLongitude(value: String): String? {
    if (value.isBlank()) return "Longitude is required"
    val longitude = value.toDoubleOrNull() ?: return "Enter a valid number"
    return if (longitude < -180.0 || longitude > 180.0) "Must be between -180 and 180" else null
}
