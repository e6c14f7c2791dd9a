/*
 * Shows the app's languages as a list, lets the user pick one and saves it. Content reads the
 * stored language from the AuthViewModel flow and keeps a separate local selection that starts
 * from it and follows it whenever a non-empty code arrives. Tapping a LanguageCard changes only
 * that local selection. The bottom button passes it to updateLanguage, shows a success alert and
 * navigates back. SeldaroLoader is given the same model as the list.
 */
package com.seldaro.ui.screens.language

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.core.feature.auth.model.Language

import com.seldaro.auth.core.viewModel.AuthViewModel
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.ui.component.feedback.SeldaroLoader
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.premium.PremiumCTA
import com.seldaro.ui.locale.AppLocalization
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem
import com.seldaro.ui.theme.SeldaroHapticEvent

class SelectLanguageScreen() {

    @Composable
    fun Content() {

        val success = seldaroString("ui", "success")
        val languageUpdatedSuccessfully = seldaroString("ui", "language_updated_successfully")
        val model: AuthViewModel = rememberViewModel { AuthViewModel() }
        val currentLanguage by model.selectedBannerLanguage.collectAsState()
        val horizontalPadding = adaptiveHorizontalPadding()
        // Remembered with no keys, so the list is fetched once while this screen stays in
        // composition and is not refreshed if the model's data changes later.
        val languages = remember { model.getAllLanguageList() }

        // The initial value is taken only on first composition and may still be null; later
        // emissions of currentLanguage do not reach it except through the effect below.
        val selectedLanguage = remember {
            mutableStateOf(currentLanguage)
        }

        // Adopt the stored language as the selection once it is known
        LaunchedEffect(currentLanguage?.code) {
            // A null or empty code is ignored, so an unset stored language never clears a row the
            // user has tapped; any new non-empty code does replace the user's current pick.
            if (!currentLanguage?.code.isNullOrEmpty()) {
                selectedLanguage.value = currentLanguage
            }
        }

        Scaffold(
            topBar = {
            },
            bottomBar = {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    tonalElevation = SeldaroDesignSystem.spacing.xxs,
                    shadowElevation = SeldaroDesignSystem.spacing.sm
                ) {
                    // Steps run in this order on every tap: save the selection, which can still be
                    // null if nothing was stored or tapped, then show the alert, then leave the
                    // screen.
                    PremiumCTA(
                        text = seldaroString("ui", "save_language"),
                        onClick = {
                            model.updateLanguage(selectedLanguage.value)
                            AlertHandler.shared().showAlert(success,languageUpdatedSuccessfully)
                            AppNavigator.shared().navigateBackSafe()
                        },
                        leadingIcon = Icons.Default.Check,
                        haptic = SeldaroHapticEvent.Success,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = horizontalPadding)
                            .padding(vertical = SeldaroDesignSystem.spacing.lg)
                    )
                }
            },
        ) { paddings ->

            SeldaroLoader(model)

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddings),
                contentPadding = PaddingValues(
                    start = horizontalPadding,
                    top = SeldaroDesignSystem.spacing.lg,
                    end = horizontalPadding,
                    bottom = SeldaroDesignSystem.spacing.celebration
                ),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {

                item {
                    // Header line with the count appended, so twelve languages give the label
                    // followed by " = 12".
                    Text(
                        AppLocalization().localization().accounts.totalLanguage + " = ${languages.size}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // Rows are keyed by code, and LazyColumn rejects duplicate keys, so every code in
                // the list must be unique.
                items(
                    count = languages.size,
                    key = { languages[it].code },
                    contentType = { null }
                ) { index ->
                    val lang = languages[index]
                    // Matching by code rather than by instance lets the stored language select the
                    // row built from the list's own object; a null selection marks no row.
                    val selected = selectedLanguage.value?.code == lang.code
                    LanguageCard(
                        language = lang,
                        selected = selected,
                        onClick = { selectedLanguage.value = lang }
                    )
                }
            }
        }
    }
}

/** One language row: its name and code, with a check when [selected]. */
@Composable
private fun LanguageCard(language: Language, selected: Boolean, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    // Giving Surface an onClick makes the whole row the tap target, and its colour is the main cue
    // for the selected row.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = SeldaroDesignSystem.shapes.medium,
        color = if (selected) colorScheme.primaryContainer else colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the remaining width so the check icon sits at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(language.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(language.code, style = MaterialTheme.typography.bodySmall, color = colorScheme.onSurfaceVariant)
            }
            // The icon has no content description, so the name and code texts are what
            // accessibility services read for the row.
            if (selected) Icon(Icons.Default.Check, contentDescription = null, tint = colorScheme.primary)
        }
    }
}
