/*
 * Supplies one content lambda per account, address, login and language destination, each typed
 * with the AnimatedContentScope receiver and NavBackStackEntry parameter that a Compose Navigation
 * destination's content takes. Each lambda ignores both the scope and the entry, builds a new
 * screen object and calls its Content.
 */
package com.seldaro.ui.navigation.account

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.seldaro.ui.screens.account.AccountScreen
import com.seldaro.ui.screens.account.delete.DeleteAccountScreen
import com.seldaro.ui.screens.account.update.UpdateAccountScreen
import com.seldaro.ui.screens.address.create.CreateAddressScreen
import com.seldaro.ui.screens.address.edit.EditAddressScreen
import com.seldaro.ui.screens.address.list.AddressListScreen
import com.seldaro.ui.screens.address.select.SelectAddressScreen
import com.seldaro.ui.screens.auth.LoginScreen
import com.seldaro.ui.screens.language.SelectLanguageScreen

/**
 * Cached content lambdas for the account navigation graph.
 *
 * Each lambda captures nothing, so it is created once and kept
 * as a singleton.
 */
internal object AccountNavGraphSingletons {

    /**
     * The screen is constructed each time this lambda runs, because nothing remembers it, so
     * fields held in the screen object itself are rebuilt.
     */
    val accountLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { AccountScreen().Content() }

    /**
     * Login ignores the entry, so it gets no arguments from the route.
     */
    val loginLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { LoginScreen().Content() }

    val addressListLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { AddressListScreen().Content() }

    val createAddressLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { CreateAddressScreen().Content() }

    /**
     * Editing reads nothing from the entry either.
     */
    val editAddressLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { EditAddressScreen().Content() }

    val deleteAccountLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { DeleteAccountScreen().Content() }

    /**
     * Selection likewise passes no entry data into the screen.
     */
    val selectAddressLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { SelectAddressScreen().Content() }

    val updateAccountLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { UpdateAccountScreen().Content() }

    /**
     * Language selection uses the same lambda shape as the others.
     */
    val selectLanguageLambda: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { SelectLanguageScreen().Content() }
}
