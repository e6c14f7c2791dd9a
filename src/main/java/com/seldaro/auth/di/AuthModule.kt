package com.seldaro.auth.di

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.migration.GuestDataMigrator
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.network.UserPermissionNetwork
import com.seldaro.auth.core.repository.AuthRepository
import com.seldaro.auth.feature.accountdeletion.AccountDeletionNetwork
import com.seldaro.auth.feature.consent.ConsentNetwork
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.repository.DeviceRepository
import com.seldaro.auth.features.otp.network.OtpNetwork

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin Module for Auth SDK.
 *
 * This module provides the auth-related dependencies as singletons:
 * - Repositories (AuthRepository, DeviceRepository)
 * - Handlers (AuthHandler, DeviceHandler)
 * - Network services
 */
val authModule: Module = module {
    // Repositories - Data layer
    single { AuthRepository() }
    // Each single is built lazily on first request, then shared by every caller. No constructor
    // here pulls dependencies through get(), so declaration order does not matter.
    single { DeviceRepository() }

    // Handlers - Business logic layer
    single { AuthHandler() }

    // Network services
    single { AuthNetwork() }           // Auth network service
    single { OtpNetwork() }            // OTP network service
    // DeviceHandler is a handler, not a network service; its place in this list does not affect
    // how it is resolved.
    single { DeviceHandler() }         // Device handler
    single { DeviceNetwork() }         // Device network
    single { UserPermissionNetwork() } // User permission network

    // Guest data migration
    single { GuestDataMigrator() }

    // Account deletion and consent
    single { AccountDeletionNetwork() }
    single { ConsentNetwork() }
}
