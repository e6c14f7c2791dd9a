package com.seldaro.core.di

/** Thrown by `SeldaroSDK.init { }` on a second call in the same process. */
class SdkAlreadyInitializedException(message: String) : IllegalStateException(message)
