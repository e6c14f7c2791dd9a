package com.seldaro.storage.store

import com.russhwolf.settings.Settings

/** Android: equal to `Settings` (backed by SharedPreferences). */
fun createDefaultSettings(): Settings = Settings()
