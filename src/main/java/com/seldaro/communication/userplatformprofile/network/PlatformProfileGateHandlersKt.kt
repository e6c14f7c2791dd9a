@file:JvmName("PlatformProfileGateHandlersKt")

package com.seldaro.communication.userplatformprofile.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.seldaro.ui.component.profilegate.ProfileGateHandlers

/** Remembers a [ProfileGateHandlers] backed by the real UserPlatformProfile API. */
@Composable
fun rememberPlatformProfileGateHandlers(): ProfileGateHandlers =
    remember { PlatformProfileGateHandlers(UserPlatformProfileNetwork.shared()) }
