/*
 * Registers one shared AttendanceNetwork and one shared ShiftNetwork with Koin, and makes each one
 * resolvable through its interface type.
 */
package com.seldaro.core.feature.attendance.di

import com.seldaro.core.feature.attendance.network.AttendanceNetwork
import com.seldaro.core.feature.attendance.network.IAttendanceNetwork
import com.seldaro.core.feature.attendance.network.IShiftNetwork
import com.seldaro.core.feature.attendance.network.ShiftNetwork
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

val attendanceModule: Module = module {
    // The bind call makes a request for IAttendanceNetwork return this same singleton, not a
    // second instance.
    single { AttendanceNetwork() } bind IAttendanceNetwork::class
    single { ShiftNetwork() }     bind IShiftNetwork::class

}
