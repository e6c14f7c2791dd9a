package com.seldaro.communication.profile.handler

/**
 * Koin binds [ProfileHandler] under this type; callers reach the repository through
 * ProfileHandler.shared().
 */
interface IProfileHandler
