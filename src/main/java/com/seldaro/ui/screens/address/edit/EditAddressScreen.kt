/*
 * Builds a Compose form for editing one saved address, and sends every edit both into local
 * Compose state and into an AddressViewModel. The address comes from the view model's editAddress
 * flow when that value carries an id; otherwise it is looked up by the navigation argument in the
 * allAddress list. Each text field's local state is keyed on the matching address property, so a
 * new address value re-seeds only the fields whose values differ. A LaunchedEffect hands the
 * resolved address to the view model, the per-field setters then forward edits, and Update or a
 * confirmed Delete finishes the flow.
 */
package com.seldaro.ui.screens.address.edit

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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.component.country.DialCodeHelper
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.input.MobileTextField
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

/**
 * Screen for editing one saved address. The form is seeded from the resolved address, and each
 * edit goes to local state and to the view model that performs update and delete.
 */
class EditAddressScreen {
    /**
     * Reads the view model's flows and the latest navigation arguments on each recomposition, so
     * the address shown can change while the screen is open. The only ways out of the screen are
     * back navigation after Update, after a confirmed Delete, or through the top bar arrow.
     */
    @Composable
    fun Content() {
        // rememberViewModel receives a factory lambda rather than an instance, so the view model
        // can be kept across recompositions instead of rebuilt each time Content runs.
        val viewModel: AddressViewModel = rememberViewModel { AddressViewModel() }
        val navigator = AppNavigator.shared()
        // The id is read from whatever arguments were pushed last. It is used only as a fallback
        // when the view model's editAddress has an empty id.
        val addressId = navigator.latestArgs.value.addressId

        // collectAsState subscribes to both flows, and every emission recomposes Content. Both
        // values are keys of the address remember below.
        val addressState = viewModel.editAddress.collectAsState()
        val addressesState = viewModel.allAddress.collectAsState()
        val horizontalPadding = adaptiveHorizontalPadding()

        val scrollState = rememberScrollState()

        val currentAddress = addressState.value
        val currentAddresses = addressesState.value

        // The block reruns whenever addressId, currentAddress or currentAddresses differs by
        // equals from the previous composition, which replaces the whole MutableState. A non-empty
        // editAddress id always wins over the list lookup. For example, with editAddress.id == ""
        // and addressId "a7", the entry whose id is "a7" is used, and the result is null if no
        // entry matches.
        val address = remember(addressId, currentAddress, currentAddresses) {
            mutableStateOf(
                if (currentAddress.id.isNotEmpty()) {
                    currentAddress
                } else {
                    // firstOrNull yields null for an empty list or an unknown id, so every read of
                    // address below goes through ?. and orEmpty.
                    currentAddresses.firstOrNull { it.id == addressId }
                }
            )
        }

        // This is keyed on the property value, not on the address object. If a new address arrives
        // with house "14" while the old value was "12", the local text is reset to "14". If the
        // house value is unchanged, whatever the user has typed is kept.
        val house = remember(address.value?.house) {
            mutableStateOf(address.value?.house.orEmpty())
        }

        val flatNumber = remember(address.value?.flatNumber) {
            mutableStateOf(address.value?.flatNumber.orEmpty())
        }

        val floor = remember(address.value?.floor) {
            mutableStateOf(address.value?.floor.orEmpty())
        }

        val area = remember(address.value?.area) {
            mutableStateOf(address.value?.area.orEmpty())
        }

        val landmark = remember(address.value?.landMark) {
            mutableStateOf(address.value?.landMark.orEmpty())
        }

        // zipCode is stringified only when non-null. A zip of 12345 shows as "12345", and a null
        // zip shows as an empty field, which keeps Update disabled.
        val pinCode = remember(address.value?.zipCode) {
            mutableStateOf(address.value?.zipCode?.toString().orEmpty())
        }

        val city = remember(address.value?.city) {
            mutableStateOf(address.value?.city.orEmpty())
        }

        val state = remember(address.value?.state) {
            mutableStateOf(address.value?.state.orEmpty())
        }

        // The elvis operator with "" behaves like orEmpty above. A missing mobile starts as an
        // empty field, and mobile is not part of the Update rule.
        val mobile = remember(address.value?.mobile) {
            mutableStateOf(address.value?.mobile ?: "")
        }

        // Unlike the other fields, this has no key, so it is never re-seeded from the address. It
        // starts from DialCodeHelper's current selection and changes only through
        // onDialCodeChange. rememberSaveable lets it survive configuration changes, unlike the
        // plain remember states.
        val selectedCountryCode = rememberSaveable {
            mutableStateOf(DialCodeHelper().getSelectedCountryCode())
        }

        // This screen reads and writes it only through MobileTextField's errorState parameter. It
        // is not keyed, so a new address does not reset it.
        val mobileFocused = remember { mutableStateOf(false) }

        // Only an isPrimary of exactly 1 turns the switch on. A value of 0, any other number, or a
        // null address all start it off.
        val setAsPrimary = remember(address.value?.isPrimary) {
            mutableStateOf(address.value?.isPrimary == 1)
        }

        // This is plain screen-local state. It is set by the top bar Delete icon and cleared by
        // dismissing the dialog, by Cancel, or by confirming.
        val showDeleteDialog = remember { mutableStateOf(false) }

        // Sync the view model whenever the resolved address id changes.
        LaunchedEffect(address.value?.id) {
            // The effect runs on the first composition and again only when the id changes. Repeat
            // emissions of the same address do not resend it, and a null address sends nothing, so
            // the view model keeps its previous edit target.
            address.value?.let { viewModel.setEditAddress(it) }
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = "Edit Address") },
                    navigationIcon = {
                        IconButton(onClick = { AppNavigator.shared().navigateBackSafe() }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    actions = {
                        IconButton(onClick = { showDeleteDialog.value = true }) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "Delete Address"
                            )
                        }
                    }
                )
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // As the first child of the Box, whatever the loader draws is placed beneath the
                // form column, which is composed after it.
                SeldaroLoader(viewModel)

                // verticalScroll comes before the padding modifiers, so the horizontal and lg
                // vertical padding sit inside the scrolled content and move with it. Every child
                // is separated by an xxl gap.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(horizontal = horizontalPadding)
                        .padding(
                            vertical = SeldaroDesignSystem.spacing.lg
                        ),
                    verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.xxl)
                ) {
                    // A picked location goes only to the view model. The text fields below change
                    // only if a later address value with different field values arrives through
                    // the flows and re-keys their remember blocks.
                    AddressLocationInput(
                        model = viewModel,
                        onChange = { loc ->
                            viewModel.setPickedLocation(loc)
                        }
                    )

                    // Building Details
                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
                    ) {
                        Text(
                            text = "Building Details",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )

                        // Each field writes its local state first, because the field displays that
                        // state; skipping the write would snap the text back. It then forwards the
                        // same string to the view model's setter. The text is forwarded as typed,
                        // with no trimming or validation.
                        OutlinedTextField(
                            value = house.value,
                            onValueChange = {
                                house.value = it
                                viewModel.setHouseNumberEditAddress(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = "House / Building") },
                            leadingIcon = { Icon(imageVector = Icons.Default.Home, contentDescription = null) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )

                        // Both children use weight(1f), so Flat No. and Floor split the row width
                        // equally after the md spacing.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md),
                            verticalAlignment = Alignment.Top
                        ) {
                            OutlinedTextField(
                                value = flatNumber.value,
                                onValueChange = {
                                    flatNumber.value = it
                                    viewModel.setFlatNumberForEditAddress(it)
                                },
                                modifier = Modifier.weight(1f),
                                label = { Text(text = "Flat No.") },
                                leadingIcon = { Icon(imageVector = Icons.Default.Home, contentDescription = null) },
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                                )
                            )

                            OutlinedTextField(
                                value = floor.value,
                                onValueChange = {
                                    floor.value = it
                                    viewModel.setFloorForEditAddress(it)
                                },
                                modifier = Modifier.weight(1f),
                                label = { Text(text = "Floor") },
                                leadingIcon = { Icon(imageVector = Icons.Default.Home, contentDescription = null) },
                                singleLine = true,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                                )
                            )
                        }
                    }

                    // Area Information
                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
                    ) {
                        Text(
                            text = "Area Details",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )

                        OutlinedTextField(
                            value = area.value,
                            onValueChange = {
                                area.value = it
                                viewModel.setAreaForEditAddress(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = "Area / Locality") },
                            leadingIcon = { Icon(imageVector = Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )

                        OutlinedTextField(
                            value = landmark.value,
                            onValueChange = {
                                landmark.value = it
                                viewModel.setLandmarkForEditAddress(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = "Landmark") },
                            leadingIcon = { Icon(imageVector = Icons.Default.Place, contentDescription = null) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                    }

                    // City & State
                    Column(
                        verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
                    ) {
                        Text(
                            text = "City & State",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )

                        // The PIN field has no keyboard type or input filter here. Any text,
                        // including letters, is stored and forwarded as a String, and any
                        // non-empty value satisfies the Update rule.
                        OutlinedTextField(
                            value = pinCode.value,
                            onValueChange = {
                                pinCode.value = it
                                viewModel.setPinCodeForEditAddress(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = "PIN Code") },
                            leadingIcon = { Icon(imageVector = Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )

                        OutlinedTextField(
                            value = city.value,
                            onValueChange = {
                                city.value = it
                                viewModel.setCityForEditAddress(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = "City") },
                            leadingIcon = { Icon(imageVector = Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )

                        OutlinedTextField(
                            value = state.value,
                            onValueChange = {
                                state.value = it
                                viewModel.setStateForEditAddress(it)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = "State") },
                            leadingIcon = { Icon(imageVector = Icons.Default.LocationOn, contentDescription = null) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        )
                    }

                    // Mobile & Settings
                    Column(
                        verticalArrangement = Arrangement.spacedBy(
                            SeldaroDesignSystem.spacing.md
                        )
                    ) {
                        Text(
                            text = "Contact & Options",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )

                        // Only newValue.text is kept, both locally and in the view model. A dial
                        // code change stores the whole code object locally but forwards only its
                        // countryPhoneCode. The visible mobile field is driven by mobile.value, so
                        // the local write is what makes the typed text appear.
                        MobileTextField(
                            placeholder = "9000000000",
                            trailingIcon = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/remote_icons%2Fphone.png?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                            mobile = mobile.value,
                            visualTransformation = VisualTransformation.None,
                            onChanged = { newValue ->
                                mobile.value = newValue.text
                                viewModel.setMobileForEditAddress(newValue.text)
                            },
                            label = "Mobile Number",
                            errorState = mobileFocused,
                            onDialCodeChange = { code ->
                                selectedCountryCode.value = code
                                viewModel.setDialCodeForEditAddress(code.countryPhoneCode)
                            }
                        )

                        // Tapping anywhere on the card flips the flag and forwards the new value.
                        // The Switch below sets it directly, so both paths leave the local state
                        // and the view model holding the same Boolean.
                        SeldaroElevatedCard(
                            onClick = {
                                setAsPrimary.value = !setAsPrimary.value
                                viewModel.setStatePrimaryEditAddress(value = setAsPrimary.value)
                            },
                            colors = CardDefaults.elevatedCardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                            )
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(SeldaroDesignSystem.spacing.lg),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.Top
                                ) {
                                    Text(
                                        text = "Set as Primary Address",
                                        style = MaterialTheme.typography.titleMedium,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Text(
                                        text = "This will be your default delivery address",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }

                                // onCheckedChange passes the switch's requested state. Writing it
                                // to setAsPrimary is what moves the thumb, because checked reads
                                // that state.
                                Switch(
                                    checked = setAsPrimary.value,
                                    onCheckedChange = {
                                        setAsPrimary.value = it
                                        viewModel.setStatePrimaryEditAddress(it)
                                    }
                                )
                            }
                        }
                    }

                    // Update Button
                    PremiumCTA(
                        text = "Update Address",
                        onClick = {
                            viewModel.update()
                            AppNavigator.shared().navigateBackSafe()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = Icons.Default.Check,
                        enabled = house.value.isNotEmpty() &&
                                area.value.isNotEmpty() &&
                                pinCode.value.isNotEmpty() &&
                                city.value.isNotEmpty() &&
                                state.value.isNotEmpty(),
                        haptic = SeldaroHapticEvent.Success
                    )

                    // The Update button just above is enabled only when house, area, PIN code,
                    // city and state are all non-empty; a single space counts as filled, and flat,
                    // floor, landmark and mobile are optional. For example, house "12" with an
                    // empty area keeps it disabled. Its click calls update() and navigates back
                    // right away, without observing any result. This spacer then adds lg of height
                    // after the usual xxl gap, below the last child.
                    Spacer(modifier = Modifier.height(SeldaroDesignSystem.spacing.lg))
                }

                // The dialog is composed only while the flag is true. Any dismiss request, such as
                // an outside tap or back press, just clears the flag and leaves the address
                // untouched.
                if (showDeleteDialog.value) {
                    // Confirm reads the id at click time, from whatever address is resolved then,
                    // and hides the dialog before any delete starts. A pending delete therefore
                    // never leaves the dialog open.
                    AlertDialog(
                        onDismissRequest = { showDeleteDialog.value = false },
                        confirmButton = {
                            FilledTonalButton(
                                onClick = {
                                    val addressIdToDelete = address.value?.id.orEmpty()
                                    showDeleteDialog.value = false
                                    if (addressIdToDelete.isNotEmpty()) {
                                        // Navigation waits for the callback. When deleted is false
                                        // the user stays on the form with the dialog closed and
                                        // can retry from the top bar icon.
                                        viewModel.delete(addressIdToDelete) { deleted ->
                                            if (deleted) {
                                                AppNavigator.shared().navigateBackSafe()
                                            }
                                        }
                                    } else {
                                        // With no resolved id there is nothing to pass to delete,
                                        // so the screen simply navigates back without calling the
                                        // view model.
                                        AppNavigator.shared().navigateBackSafe()
                                    }
                                },
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = MaterialTheme.colorScheme.errorContainer,
                                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                                )
                            ) {
                                // This button is tinted with the error container colours to
                                // separate it from the Cancel TextButton. Its click runs the id
                                // check and the delete or back-navigation path above.
                                Text(text = "Delete Forever")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showDeleteDialog.value = false }) {
                                // Cancel only hides the dialog, with no view model call. The form
                                // keeps its current edits.
                                Text(text = "Cancel")
                            }
                        },
                        icon = {
                            Icon(imageVector = Icons.Default.Delete, contentDescription = null)
                        },
                        title = {
                            Text(text = "Delete Address")
                        },
                        text = {
                            Text(text = "Are you sure you want to delete this address?")
                        }
                    )
                }
            }
        }
    }
}
