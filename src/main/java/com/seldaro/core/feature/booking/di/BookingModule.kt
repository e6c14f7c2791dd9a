/*
 * Registers the booking network and handler as Koin singletons, each resolvable both by its own
 * class and by its interface.
 */
package com.seldaro.core.feature.booking.di

import com.seldaro.core.feature.booking.handler.BookingHandler
import com.seldaro.core.feature.booking.handler.IBookingHandler
import com.seldaro.core.feature.booking.network.BookingNetwork
import com.seldaro.core.feature.booking.network.IBookingNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val bookingModule = module {
    single { BookingNetwork() } bind IBookingNetwork::class
    single { BookingHandler() } bind IBookingHandler::class
}
