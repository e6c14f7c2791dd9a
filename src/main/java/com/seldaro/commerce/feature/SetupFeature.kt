/*
 * Runs startup work: the instance fetched from Koin checks login state through AuthHandler, then
 * loads the language through a lazily built AuthViewModel.
 */
package com.seldaro.commerce.feature

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.viewModel.AuthViewModel

import org.koin.mp.KoinPlatform

class SetupFeature {
    companion object {
        fun shared(): SetupFeature {
            val koin = KoinPlatform.getKoin()
            return koin.get<SetupFeature>()
        }
    }

    fun initModules() {
        AuthHandler.shared().checkIfLoggedIn()
        authViewModel.loadLanguage()
    }

    /**
     * Built on the first initModules call, not at construction.
     */
    private val authViewModel: AuthViewModel by lazy { AuthViewModel() }
}
