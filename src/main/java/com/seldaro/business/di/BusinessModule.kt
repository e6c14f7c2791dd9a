/*
 * Declares the Koin module that registers the business features' handlers, network clients,
 * repositories and attendance view models. Each definition calls a no-argument constructor, so the
 * module itself wires no dependencies between these objects. Most entries are singletons resolved
 * through an interface via bind, the two view models are factories, and the repositories alone are
 * also wrapped with clearOnTenantSwitch. None of these definitions can be resolved until the
 * module is loaded into a Koin application.
 */
package com.seldaro.business.di

import com.seldaro.business.feature.analytics.network.BusinessAnalyticsNetwork
import com.seldaro.business.feature.analytics.network.IBusinessAnalyticsNetwork
import com.seldaro.business.feature.attendance.handler.AttendanceHandler
import com.seldaro.business.feature.attendance.viewModel.AttendanceViewModel
import com.seldaro.business.feature.attendance.viewModel.ShiftViewModel
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.business.feature.business.handler.IBusinessHandler
import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.business.feature.business.network.IBusinessNetwork
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.business.feature.business.repository.IBusinessRepository
import com.seldaro.business.feature.businessConfig.handler.BusinessConfigHandler
import com.seldaro.business.feature.businessConfig.handler.IBusinessConfigHandler
import com.seldaro.business.feature.businessConfig.network.BusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.network.IBusinessConfigNetwork
import com.seldaro.business.feature.businessConfig.repository.BusinessConfigRepository
import com.seldaro.business.feature.businessConfig.repository.IBusinessConfigRepository
import com.seldaro.business.feature.businessConnection.handler.BusinessConnectionHandler
import com.seldaro.business.feature.businessConnection.handler.IBusinessConnectionHandler
import com.seldaro.business.feature.businessConnection.network.BusinessConnectionNetwork
import com.seldaro.business.feature.businessConnection.network.IBusinessConnectionNetwork
import com.seldaro.business.feature.businessConnection.repository.BusinessConnectionRepository
import com.seldaro.business.feature.businessConnection.repository.IBusinessConnectionRepository
import com.seldaro.business.feature.businessStore.handler.BusinessStoreHandler
import com.seldaro.business.feature.businessStore.handler.IBusinessStoreHandler
import com.seldaro.business.feature.businessStore.network.BusinessStoreNetworkHandler
import com.seldaro.business.feature.businessStore.network.IBusinessStoreNetworkHandler
import com.seldaro.business.feature.businessStore.repository.BusinessStoreRepository
import com.seldaro.business.feature.businessStore.repository.IBusinessStoreRepository
import com.seldaro.business.feature.businessType.handler.BusinessTypeHandler
import com.seldaro.business.feature.businessType.handler.IBusinessTypeHandler
import com.seldaro.business.feature.businessType.network.BusinessTypeNetwork
import com.seldaro.business.feature.businessType.network.IBusinessTypeNetwork
import com.seldaro.business.feature.businessType.repository.BusinessTypeRepository
import com.seldaro.business.feature.businessType.repository.IBusinessTypeRepository
import com.seldaro.business.feature.customer.handler.CustomerHandler
import com.seldaro.business.feature.customer.handler.ICustomerHandler
import com.seldaro.business.feature.customer.network.CustomerNetwork
import com.seldaro.business.feature.customer.network.ICustomerNetwork
import com.seldaro.business.feature.customer.repository.CustomerRepository
import com.seldaro.business.feature.customer.repository.ICustomerRepository
import com.seldaro.business.feature.employee.handler.EmployeeHandler
import com.seldaro.business.feature.employee.handler.IEmployeeHandler
import com.seldaro.business.feature.employee.network.EmployeeNetwork
import com.seldaro.business.feature.employee.network.IEmployeeNetwork
import com.seldaro.business.feature.employee.network.IJobRoleNetwork
import com.seldaro.business.feature.employee.network.JobRoleNetwork
import com.seldaro.business.feature.employee.repository.EmployeeRepository
import com.seldaro.business.feature.employee.repository.IEmployeeRepository
import com.seldaro.business.feature.vendor.network.VendorNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * A single definition is created lazily on first resolution and then reused for the life of the
 * Koin container. bind adds the interface as a secondary type, so get<IBusinessHandler>() and
 * get<BusinessHandler>() return the same instance.
 */
val businessModule = module {
    single {
        BusinessHandler()
    }.bind(IBusinessHandler::class)
    single {
        BusinessNetwork()
    }.bind(IBusinessNetwork::class)
    // The registered object is whatever clearOnTenantSwitch returns, with a clear() call passed as
    // its lambda. All seven repositories in this module follow this pattern and none of the
    // handlers or networks do, so a new repository meant to behave like the others needs the same
    // chain.
    single {
        BusinessRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(IBusinessRepository::class)

    // The config handler, network and repository are three independent singletons. No get() calls
    // link them here, so resolving one never constructs the others.
    single {
        BusinessConfigHandler()
    }.bind(IBusinessConfigHandler::class)
    single {
        BusinessConfigNetwork()
    }.bind(IBusinessConfigNetwork::class)
    single {
        BusinessConfigRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(IBusinessConfigRepository::class)

    single {
        BusinessConnectionRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(IBusinessConnectionRepository::class)
    single {
        BusinessConnectionNetwork()
    }.bind(IBusinessConnectionNetwork::class)

    single {
        BusinessTypeRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(IBusinessTypeRepository::class)
    single {
        BusinessTypeNetwork()
    }.bind(IBusinessTypeNetwork::class)

    single {
        CustomerRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(ICustomerRepository::class)
    single {
        CustomerNetwork()
    }.bind(ICustomerNetwork::class)

    single {
        BusinessStoreRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(IBusinessStoreRepository::class)
    single {
        BusinessStoreNetworkHandler()
    }.bind(IBusinessStoreNetworkHandler::class)

    single {
        EmployeeRepository()
            .clearOnTenantSwitch { clear() }
    }.bind(IEmployeeRepository::class)
    single {
        EmployeeNetwork()
    }.bind(IEmployeeNetwork::class)
    // JobRoleNetwork is registered beside EmployeeNetwork as a separate singleton under its own
    // interface, so the two never share an instance.
    single {
        JobRoleNetwork()
    }.bind(IJobRoleNetwork::class)

    single {
        CustomerHandler()
    }.bind(ICustomerHandler::class)

    single {
        EmployeeHandler()
    }.bind(IEmployeeHandler::class)

    single {
        BusinessStoreHandler()
    }.bind(IBusinessStoreHandler::class)

    single {
        BusinessConnectionHandler()
    }.bind(IBusinessConnectionHandler::class)

    single {
        BusinessTypeHandler()
    }.bind(IBusinessTypeHandler::class)

    // Without bind, VendorNetwork can be resolved only by its concrete type. Asking Koin for an
    // interface it implements fails unless that interface is bound in some other definition.
    single {
        VendorNetwork()
    }

    single {
        BusinessAnalyticsNetwork()
    }.bind(IBusinessAnalyticsNetwork::class)

    // factory builds a fresh AttendanceViewModel on every resolution, so callers never share its
    // state, unlike the singletons above.
    factory {
        AttendanceViewModel()
    }

    // ShiftViewModel is likewise a factory that yields one new instance per request.
    factory {
        ShiftViewModel()
    }

    // AttendanceHandler is a singleton with no bind, so every consumer shares it but can reach it
    // only through its concrete class.
    single {
        AttendanceHandler()
    }

}
