package com.seldaro.ui.native_.notifications

/** Push notification service registered in [com.seldaro.ui.di.uiModule]. */
class PushNotifications
