package com.seldaro.business.feature.employee.network

import com.seldaro.core.network.rest.BaseNetwork
import org.koin.mp.KoinPlatform

actual class EmployeeNetwork:
    BaseNetwork(), IEmployeeNetwork {

    actual companion object {
        // Resolves the shared instance from the root Koin scope.
        actual fun shared(): EmployeeNetwork {
            // Null qualifier and parameters select the unqualified definition; Koin throws if none
            // is registered.
            return (KoinPlatform.getKoin().scopeRegistry.rootScope.get(
                EmployeeNetwork::class,
                null,
                null
            ) as EmployeeNetwork)
        }
    }
}
