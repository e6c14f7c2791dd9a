/*
 * Shows a tappable card with the current dial code and a dropdown arrow, and on tap opens a dialog
 * that lists countries supplied by DialCodeHelper. CountryCodeDialog holds all state (selected
 * country, dialog visibility, search text) in remembered values. The list is rebuilt only when the
 * search text changes. Picking a row reports the country through pickedCountry, updates the shown
 * code and closes the dialog. The optional search field is DialogSearchView, a row wrapping
 * MyCustomTextField, which lays a hint over a single-line TextField while the input is empty.
 */
package com.seldaro.ui.component.country

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.seldaro.core.country.CountryCode
import com.seldaro.ui.component.card.SeldaroFilledCard
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * A Composable country picker component that allows users to select a country from a list of available countries.
 *
 * @param modifier Modifier for styling and layout adjustments.
 * @param isOnlyFlagShow If true, the selected phone code is hidden and only the dropdown icon is shown.
 * @param defaultSelectedCountry The initially selected country; it is also reported through pickedCountry.
 * @param pickedCountry Callback when a country is selected from the list.
 * @param dialogSearch If true, provides a search bar in the country selection dialog.
 * @param dialogRounded The rounded corner value for the dialog background.
 *
 */
class CountryPicker {
    /**
     * Draws both the collapsed picker and, while isOpenDialog is true, the selection dialog; its
     * state is remembered here, so it resets whenever this call leaves the composition.
     */
    @Composable
    fun CountryCodeDialog(
        modifier: Modifier = Modifier,
        isOnlyFlagShow: Boolean = false,
        defaultSelectedCountry: CountryCode = DialCodeHelper().getSelectedCountryCode(),
        pickedCountry: (CountryCode) -> Unit,
        dialogSearch: Boolean = true,
        dialogRounded: Int = 12
    ) {
        // Remembered without a key, so only the initial defaultSelectedCountry is shown; a later
        // change to that argument is reported through the LaunchedEffect below, but the displayed
        // code changes only when a row is clicked.
        var selectedCountry by remember { mutableStateOf(defaultSelectedCountry) }
        // Starts closed; the card click sets it to true, and either a dismiss or a row click sets
        // it back to false.
        var isOpenDialog by remember { mutableStateOf(false) }
        // Held outside the Dialog, so a typed filter survives closing and reopening the dialog.
        var searchText by remember { mutableStateOf("") }
        // Keyed on searchText, so DialCodeHelper is queried once per change of the text rather
        // than on every recomposition; whitespace-only input such as "  " counts as blank and
        // yields the full list.
        val list = remember(searchText) {
            if (searchText.isBlank()) DialCodeHelper().getListOfCountries()
            else DialCodeHelper().findCountryCode(searchText)
        }

        // Runs on first composition and again whenever defaultSelectedCountry changes, so the
        // caller receives a country before the user picks anything.
        LaunchedEffect(defaultSelectedCountry) {
            pickedCountry(defaultSelectedCountry)
        }
        // This cColor is shadowed by the one created inside the Dialog, which uses surface instead
        // of surfaceContainerLowest.
        val cColor = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLowest
        )
        // The whole card is the click target that opens the dialog. Its vertical padding uses
        // spacing.none, so it fills the parent's height.
        SeldaroFilledCard(
            modifier = modifier
                .padding(start = SeldaroDesignSystem.spacing.xs, top = SeldaroDesignSystem.spacing.none, bottom = SeldaroDesignSystem.spacing.none)
                .fillMaxHeight()
                .background(
                    color = MaterialTheme.colorScheme.surfaceContainerLowest,
                    shape = SeldaroDesignSystem.shapes.large
                )
                .clickable {
                    isOpenDialog = true
                },
            colors = cColor
        ) {
            Column(
                modifier = Modifier
                    .padding(SeldaroDesignSystem.spacing.lg)
                    .background(MaterialTheme.colorScheme.surfaceContainerLowest)
            ) {
                Row(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceContainerLowest),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With isOnlyFlagShow true, no dial code text is drawn and the row holds only
                    // the arrow icon.
                    if (isOnlyFlagShow.not()) {
                        Text(
                            modifier = Modifier
                                .padding(horizontal = SeldaroDesignSystem.spacing.sm, vertical = SeldaroDesignSystem.spacing.sm)
                                .fillMaxHeight(),
                            text = selectedCountry.countryPhoneCode,
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    Icon(
                        imageVector = Icons.Default.ArrowDropDown,
                        contentDescription = "Expand country list",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The Dialog is declared inside the card's content, but it renders in its own window,
            // so the card's padding and size do not constrain it.
            if (isOpenDialog) {
                Dialog(onDismissRequest = { isOpenDialog = false }) {
                    val cColor = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                    // The dialog card takes the full width and 85% of the available height, with
                    // corners rounded by dialogRounded dp (12 by default).
                    SeldaroFilledCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.85f),
                        shape = RoundedCornerShape(dialogRounded.dp),
                        colors = cColor
                    ) {
                        // The LazyColumn rows below are keyed by countryCode, and Compose requires
                        // lazy keys to be unique, so list must not hold two entries with the same
                        // countryCode.
                        Column(content = {
                            if (dialogSearch) {
                                // Writing searchText changes the remember key above, which
                                // rebuilds list and recomposes the rows with the filtered result.
                                DialogSearchView(searchText) {
                                    searchText = it
                                }
                            }
                            LazyColumn(content = {
                                items(list.size,
                                    key = {
                                        list[it].countryCode
                                    }) { index ->
                                    val country = list[index]
                                    // Rows show the phone code and then the country name. Each row
                                    // captures its own country value, so a click reports the entry
                                    // shown even after the list is rebuilt.
                                    Row(
                                        modifier = Modifier
                                            .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.lg)
                                            .clickable {
                                                // The callback runs before local state changes.
                                                // Setting isOpenDialog to false then removes the
                                                // Dialog from the composition in the same frame.
                                                pickedCountry(country)
                                                selectedCountry = country
                                                isOpenDialog = false
                                            },
                                        content = {
                                            Text(
                                                modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.sm),
                                                text = country.countryPhoneCode,
                                                color = MaterialTheme.colorScheme.onSurface,
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                            Text(
                                                modifier = Modifier.padding(horizontal = SeldaroDesignSystem.spacing.lg),
                                                text = country.countryName,
                                                color = MaterialTheme.colorScheme.onSurface,
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        })
                                }
                            })
                        }
                        )

                    }
                }

            }
        }
    }

    /**
     * This function represents the search view in the country picker dialog
     *
     * @param value The text input in the search bar
     * @param onValueChange Callback triggered when the text in the search bar changes
     */
    @Composable
    private fun DialogSearchView(value: String, onValueChange: (String) -> Unit) {
        // The row only supplies the surface background and start alignment. Sizing and input
        // handling come from MyCustomTextField.
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The field's height reuses the spacing.avatarMedium token, and its text is aligned to
            // the start instead of MyCustomTextField's centered default.
            MyCustomTextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SeldaroDesignSystem.spacing.avatarMedium),
                value = value,
                onValueChange = onValueChange,
                hint = "Search ...",
                textAlign = TextAlign.Start
            )
        }
    }


/**
 * This function renders a custom text field with a single-line input.
 */
@Composable
private fun MyCustomTextField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String = "", // Placeholder text
    textAlign: TextAlign = TextAlign.Center, // Text alignment
    keyboardType: KeyboardType = KeyboardType.Text // Keyboard type
) {
    // The Box lets the hint Text be stacked over the TextField. Its background is the surface
    // color at 10% alpha.
    Box(
        modifier = modifier.background(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.1f))
    ) {
        // Despite its name, textSize is a full TextStyle: bodyMedium recolored to onSurface and
        // given the requested alignment.
        val textSize = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = textAlign
        )
        // Only keyboardType is overridden; every other keyboard option keeps its default.
        val keyboardOptions = KeyboardOptions.Default.copy(keyboardType = keyboardType)

        // TextField
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textSize,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null
                )
            },
            keyboardOptions = keyboardOptions,
            singleLine = true,
        )

        // Show hint text if value is empty
        if (value.isEmpty()) {
            // Drawn on top of the TextField only when value is empty, for example before the first
            // keystroke or after the user clears the field. It is centered vertically at the start
            // edge, offset by spacing.touchCompact, and uses bodyLarge while typed text uses
            // bodyMedium.
            Text(
                text = hint,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = SeldaroDesignSystem.spacing.touchCompact),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
}
