/*
 * Supplies content for the update-account screen as composable lambdas, for a caller to pass into
 * slots such as a top bar title, a navigation icon, labels or icons. None of these functions draws
 * anything itself. Each returned lambda runs only when the receiving component composes it, and
 * any localized text is looked up at that point through seldaroString in the "ui" group. Back
 * navigation goes through the shared AppNavigator, and the functions share no state.
 */
package com.seldaro.ui.screens.account.update

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator

/**
 * The bold title string is read when the returned lambda composes, not when this function is
 * called.
 */
@Composable
internal fun updateProfileTitle(): @Composable () -> Unit = {
                Text(seldaroString("ui", "update_profile"), fontWeight = FontWeight.Bold)
            }

@Composable
internal fun backArrowIcon(): @Composable () -> Unit = {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                            }

/**
 * AppNavigator.shared() is looked up on each click, so the navigator is resolved at click time
 * rather than captured when the button is built.
 */
@Composable
internal fun backNavigationButton(): @Composable () -> Unit = {
                    IconButton(onClick = { AppNavigator.shared().navigateBackSafe() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }

/**
 * Builds its title and back button inline with the same text, icon and action as
 * updateProfileTitle and backNavigationButton, so changing one of those needs the same change
 * here; the bar background follows the theme's surface color.
 */
@Composable
internal fun updateAccountTopBar(): @Composable () -> Unit = {
                TopAppBar(
                    title = { Text(seldaroString("ui", "update_profile"), fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = { AppNavigator.shared().navigateBackSafe() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
                )
            }

/**
 * From here down, each lambda wraps a single Text or Icon, and the labels take their strings from
 * the "ui" group.
 */
@Composable
internal fun fullNameLabel(): @Composable () -> Unit = {
                Text(text = seldaroString("ui", "full_name"))
            }

/**
 * Icons.Default is the Material Filled set, so these icons match the filled back arrow above.
 */
@Composable
internal fun personIcon(): @Composable () -> Unit = {
                Icon(Icons.Default.Person, contentDescription = "")
            }

@Composable
internal fun emailLabel(): @Composable () -> Unit = {
                Text(seldaroString("ui", "email"))
            }

@Composable
internal fun emailIcon(): @Composable () -> Unit = {
                Icon(Icons.Default.Email, contentDescription = "")
            }

@Composable
internal fun phoneNumberLabel(): @Composable () -> Unit = {
                Text(seldaroString("ui", "phone_number"))
            }

@Composable
internal fun phoneIcon(): @Composable () -> Unit = {
                Icon(Icons.Default.Phone, contentDescription = "")
            }

@Composable
internal fun addressLabel(): @Composable () -> Unit = {
                Text(text = seldaroString("ui", "address"))
            }

@Composable
internal fun locationIcon(): @Composable () -> Unit = {
                Icon(Icons.Default.LocationOn, contentDescription = "")
            }
