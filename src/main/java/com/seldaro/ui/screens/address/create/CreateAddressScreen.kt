/*
 * Builds a form screen for entering a new delivery address and submitting it through an address
 * view model. Each field keeps its text in local saveable state and, on every edit, also pushes
 * that text to the view model through a matching setter, so both sides hold the same value. The
 * save button reads only the local state to decide whether it is enabled. When pressed, it asks
 * the view model to create the address and leaves the screen only when that call reports no error.
 */
package com.seldaro.ui.screens.address.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation

import com.seldaro.commerce.feature.address.viewModel.AddressViewModel
import com.seldaro.ui.component.address.AddressLocationInput
import com.seldaro.ui.component.country.DialCodeHelper
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.input.MobileTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

/**
 * Holds no state of its own. Every value the screen uses is created inside Content, so each
 * composition of Content gets its own remembered fields and view model.
 */
class CreateAddressScreen {
    /**
     * The opt-in is needed because TopAppBar is marked experimental in Material 3. Without it the
     * file does not compile without a warning or error.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // A factory lambda supplies the view model. The same instance goes to the loader and the
        // location input, receives every field setter, and performs the final create call.
        val model = rememberViewModel { AddressViewModel() }
        model.newAddress.collectAsState()
        // The horizontal padding is computed once per composition and applied to the scrolling
        // column, so every section shares the same side margins.
        val horizontalPadding = adaptiveHorizontalPadding()
        // The scroll state is remembered, so the scroll position survives recomposition when a
        // keystroke changes a field.
        val scrollState = rememberScrollState()

        // Address fields
        val houseNumber = rememberSaveable { mutableStateOf("") }
        // The fields use rememberSaveable, so typed text is restored after configuration changes.
        // The view model is never read back to fill these fields. The two copies agree only
        // because every onValueChange below writes the local state and the model setter together.
        val floor = rememberSaveable { mutableStateOf("") }
        val unit = rememberSaveable { mutableStateOf("") }
        val area = rememberSaveable { mutableStateOf("") }
        val landmark = rememberSaveable { mutableStateOf("") }
        val pinCode = rememberSaveable { mutableStateOf("") }
        val city = rememberSaveable { mutableStateOf("") }
        val state = rememberSaveable { mutableStateOf("") }
        val mobile = rememberSaveable { mutableStateOf("") }
        // The initial dial code is taken from DialCodeHelper only when the value is first
        // remembered. If the user never changes it, this screen never calls
        // setDialCodeForNewAddress.
        val dialCode = rememberSaveable { mutableStateOf(DialCodeHelper().getSelectedCountryCode()) }
        // This flag uses plain remember rather than rememberSaveable, so unlike the text fields it
        // is not restored after recreation. It is passed as the error state of the mobile field.
        val mobileFocused = remember { mutableStateOf(false) }

        // The Scaffold padding is applied to the Box, so the form starts below the top app bar
        // instead of underneath it.
        Scaffold(
            topBar = { TopAppBar(title = { Text("Add Address") }) }
        ) { padding ->
            Box(
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // The loader receives the same model instance as the form, so any state it reads
                // from the model is the one that the setters and create change.
                SeldaroLoader(viewModel = model)
                // verticalScroll comes before the padding modifiers, so the padding lies inside
                // the scrollable content and scrolls with it. spacedBy xxl separates the four
                // section columns and the button.
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = horizontalPadding)
                        .padding(vertical = SeldaroDesignSystem.spacing.lg),
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl),
                ) {
                    // Location input; stores the picked location on the view model
                    AddressLocationInput(model) { coord -> model.setPickedLocation(coord) }

                    // Address detail fields
                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Building Details", color = MaterialTheme.colorScheme.onSurface, style = androidx.compose.material3.MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // The house number is one of the five fields that must be non-empty for
                        // the save button to be enabled.
                        androidx.compose.material3.OutlinedTextField(
                            value = houseNumber.value,
                            onValueChange = { houseNumber.value = it; model.setHouseNumberForNewAddress(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("House / Flat No.") },
                            leadingIcon = { Icon(Icons.Default.Home, contentDescription = null) },
                            singleLine = true,
                            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )

                        // Both children use weight(1f), so they share the row width equally after
                        // the spacing is taken out. For example, with a 300-unit row and a spacing
                        // of 16, each field gets 142 units.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The floor is optional. It is not part of the save button's enabled
                            // check.
                            androidx.compose.material3.OutlinedTextField(
                                value = floor.value,
                                onValueChange = { floor.value = it; model.setFloorForNewAddress(it) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Floor") },
                                leadingIcon = { Icon(Icons.Default.Home, contentDescription = null) },
                                singleLine = true,
                                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                    unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                                )
                            )
                            // The field is labelled Unit, but its text goes to
                            // setFlatNumberForNewAddress. This field is optional too.
                            androidx.compose.material3.OutlinedTextField(
                                value = unit.value,
                                onValueChange = { unit.value = it; model.setFlatNumberForNewAddress(it) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Unit") },
                                leadingIcon = { Icon(Icons.Default.Home, contentDescription = null) },
                                singleLine = true,
                                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                    unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                                )
                            )
                        }
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Area Details", color = MaterialTheme.colorScheme.onSurface, style = androidx.compose.material3.MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // The area is required for saving. Landmark, below it, is optional.
                        androidx.compose.material3.OutlinedTextField(
                            value = area.value,
                            onValueChange = { area.value = it; model.setAreaForNewAddress(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Area / Street") },
                            leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) },
                            singleLine = true,
                            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                        androidx.compose.material3.OutlinedTextField(
                            value = landmark.value,
                            onValueChange = { landmark.value = it; model.setLandmarkForNewAddress(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Landmark") },
                            leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) },
                            singleLine = true,
                            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("City & State", color = MaterialTheme.colorScheme.onSurface, style = androidx.compose.material3.MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // No keyboard type or input filter is set, so any text is accepted here.
                        // The only rule enforced on this screen is that the field is non-empty
                        // before saving.
                        androidx.compose.material3.OutlinedTextField(
                            value = pinCode.value,
                            onValueChange = { pinCode.value = it; model.setPinCodeForNewAddress(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("PIN Code") },
                            leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                        // The city is required for saving and is written to both the local state
                        // and the model on every change.
                        androidx.compose.material3.OutlinedTextField(
                            value = city.value,
                            onValueChange = { city.value = it; model.setCityForNewAddress(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("City") },
                            leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                        // The state is the last of the five required fields. It uses the variable
                        // named state, not Compose state.
                        androidx.compose.material3.OutlinedTextField(
                            value = state.value,
                            onValueChange = { state.value = it; model.setStateForNewAddress(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("State") },
                            leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = androidx.compose.material3.MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Contact", color = MaterialTheme.colorScheme.onSurface, style = androidx.compose.material3.MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        // On a change, only the text of the value is stored, both locally and in
                        // the model. The mobile number is not part of the enabled check, so an
                        // empty number does not block saving. On a dial code change, the whole
                        // code object is stored locally, while the model receives only its
                        // countryPhoneCode.
                        MobileTextField(
                            mobile = mobile.value,
                            placeholder = "9000000000",
                            trailingIcon = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/remote_icons%2Fphone.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                            label = "Mobile Number",
                            visualTransformation = VisualTransformation.None,
                            errorState = mobileFocused,
                            onChanged = { v -> mobile.value = v.text; model.setMobileForNewAddress(v.text) },
                            onDialCodeChange = { code -> dialCode.value = code; model.setDialCodeForNewAddress(code.countryPhoneCode) }
                        )
                    }

                    // The button is enabled only when house number, area, PIN code, city and state
                    // are all non-empty. isNotEmpty counts whitespace, so a house number of a
                    // single space passes. The check does not cover the picked location or the
                    // mobile number. The label comes from AppLocalization, and pressing the button
                    // hands a callback to model.create.
                    PremiumCTA(
                        text = AppLocalization().localization().address.saveButton,
                        onClick = {
                            model.create { hasError ->
                                if (!hasError) {
                                    // Navigation back happens only when create reports no error.
                                    // On error the screen stays open with every field intact, so
                                    // the user can correct the input and press save again.
                                    AppNavigator.shared().navigateBackSafe()
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = Icons.Default.Save,
                        haptic = SeldaroHapticEvent.Success,
                        enabled = houseNumber.value.isNotEmpty() && area.value.isNotEmpty() &&
                                  pinCode.value.isNotEmpty() && city.value.isNotEmpty() && state.value.isNotEmpty()
                    )

                    // The spacer adds extra room after the button. The total gap below the button
                    // becomes the xxl arrangement spacing, plus this lg spacer, plus the column's
                    // lg bottom padding.
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
                }
            }
        }
    }
}
