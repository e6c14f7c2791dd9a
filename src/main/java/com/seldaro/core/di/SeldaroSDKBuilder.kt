/*
 * Gathers SDK settings through a Kotlin DSL, including callbacks for token supply and unauthorized
 * handling. Koin modules from modules or module accumulate in call order, and buildModuleList
 * returns them as a list.
 */
package com.seldaro.core.di

import com.seldaro.core.constant.Environment
import org.koin.core.module.Module

class SeldaroSDKBuilder {
    var appId: String = ""
    var apiKey: String = ""
    var apiBaseUrl: String = ""
    var env: Environment? = null
    var brandSeedColor: ULong = 0UL
    var brandAppName: String = ""
    var brandTagline: String = ""
    var certificatePins: List<String> = emptyList()
    var failClosedPinning: Boolean = false

    /**
     * Set only by tokenProvider and stays null until it is called.
     */
    internal var tokenProviderFn: (() -> String)? = null
    internal var onUnauthorizedFn: (() -> Unit)? = null

    private val selectedModules: MutableList<Module> = mutableListOf()

    fun tokenProvider(provider: () -> String) {
        tokenProviderFn = provider
    }

    fun onUnauthorized(handler: () -> Unit) {
        onUnauthorizedFn = handler
    }

    /** DSL entry point for branding block. */
    fun branding(block: BrandingBuilder.() -> Unit) {
        // Only appName and tagline are copied over, so brandSeedColor keeps its own value.
        val bb = BrandingBuilder().also(block)
        brandAppName = bb.appName
        brandTagline = bb.tagline
    }

    /** DSL entry point for module selection. */
    fun modules(block: ModuleSelector.() -> Unit) {
        val ms = ModuleSelector().also(block)
        // Appends rather than replaces, so repeated calls add up, duplicates included.
        selectedModules.addAll(ms.modules)
    }

    /** Convenience shorthand for adding a single module. */
    fun module(module: Module) {
        selectedModules.add(module)
    }

    /**
     * Returns a copy, so later additions don't change a list already returned.
     */
    internal fun buildModuleList(): List<Module> = selectedModules.toList()
}
