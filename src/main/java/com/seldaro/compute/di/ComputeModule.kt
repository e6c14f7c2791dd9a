/*
 * Declares one Koin module that wires ten compute features, each registered with the same four
 * definitions: a handler singleton, a repository singleton passed through clearOnTenantSwitch, a
 * network singleton also exposed under its interface, and a view model factory. Every constructor
 * here takes no arguments, so the module never resolves one definition from another, and the order
 * of the entries does not matter. Handlers, repositories and networks are each shared by
 * everything that injects them, while view models are built fresh on every request.
 */
package com.seldaro.compute.di

import com.seldaro.compute.feature.apiKey.handler.ComputeApiKeyHandler
import com.seldaro.compute.feature.apiKey.network.ComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.network.IComputeApiKeyNetwork
import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import com.seldaro.compute.feature.billing.handler.BillingHandler
import com.seldaro.compute.feature.billing.network.BillingNetwork
import com.seldaro.compute.feature.billing.network.IBillingNetwork
import com.seldaro.compute.feature.billing.repository.BillingRepository
import com.seldaro.compute.feature.billing.viewModel.BillingViewModel
import com.seldaro.compute.feature.credit.handler.ComputeCreditHandler
import com.seldaro.compute.feature.credit.network.ComputeCreditNetwork
import com.seldaro.compute.feature.credit.network.IComputeCreditNetwork
import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.compute.feature.execution.handler.ComputeExecutionHandler
import com.seldaro.compute.feature.execution.network.ComputeExecutionNetwork
import com.seldaro.compute.feature.execution.network.IComputeExecutionNetwork
import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import com.seldaro.compute.feature.host.handler.MarketplaceHandler
import com.seldaro.compute.feature.host.network.ComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.network.IComputeMarketplaceNetwork
import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel
import com.seldaro.compute.feature.job.handler.ComputeJobHandler
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.job.network.IComputeJobNetwork
import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import com.seldaro.compute.feature.node.handler.ComputeNodeHandler
import com.seldaro.compute.feature.node.network.ComputeNodeNetwork
import com.seldaro.compute.feature.node.network.IComputeNodeNetwork
import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import com.seldaro.compute.feature.schedule.handler.ComputeScheduleHandler
import com.seldaro.compute.feature.schedule.network.ComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.network.IComputeScheduleNetwork
import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import com.seldaro.compute.feature.template.handler.ComputeTemplateHandler
import com.seldaro.compute.feature.template.network.ComputeTemplateNetwork
import com.seldaro.compute.feature.template.network.IComputeTemplateNetwork
import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import com.seldaro.compute.feature.volume.handler.ComputeVolumeHandler
import com.seldaro.compute.feature.volume.network.ComputeVolumeNetwork
import com.seldaro.compute.feature.volume.network.IComputeVolumeNetwork
import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import org.koin.dsl.bind
import org.koin.dsl.module

val computeModule = module {
    // A single is created lazily the first time something asks for it, then the same instance is
    // returned to every consumer for the life of the Koin application.
    single { ComputeJobHandler() }
    // Koin registers whatever clearOnTenantSwitch returns, keyed by that call's static return
    // type. Consumers can only resolve ComputeJobRepository here if that extension hands back the
    // repository itself. The lambda it receives calls clear(), and this pattern repeats for all
    // ten repositories.
    single { ComputeJobRepository().clearOnTenantSwitch { clear() } }
    // With bind, get<ComputeJobNetwork>() and get<IComputeJobNetwork>() both resolve to this one
    // instance. Code that depends on the interface can be given a different implementation only by
    // replacing this definition.
    single { ComputeJobNetwork() } bind IComputeJobNetwork::class
    // A factory builds a new view model on every get or inject. Two screens therefore never share
    // one, and nothing in this module keeps it alive after the caller drops it.
    factory { ComputeJobViewModel() }
    // Each of the remaining features copies the job block's four-line shape. A new feature needs
    // all four lines, or injection of the missing type fails at runtime when it is first
    // requested.
    single { ComputeNodeHandler() }
    single { ComputeNodeRepository().clearOnTenantSwitch { clear() } }
    single { ComputeNodeNetwork() } bind IComputeNodeNetwork::class
    factory { ComputeNodeViewModel() }
    single { ComputeExecutionHandler() }
    single { ComputeExecutionRepository().clearOnTenantSwitch { clear() } }
    single { ComputeExecutionNetwork() } bind IComputeExecutionNetwork::class
    factory { ComputeExecutionViewModel() }
    single { ComputeTemplateHandler() }
    single { ComputeTemplateRepository().clearOnTenantSwitch { clear() } }
    single { ComputeTemplateNetwork() } bind IComputeTemplateNetwork::class
    factory { ComputeTemplateViewModel() }
    single { ComputeCreditHandler() }
    single { ComputeCreditRepository().clearOnTenantSwitch { clear() } }
    single { ComputeCreditNetwork() } bind IComputeCreditNetwork::class
    factory { ComputeCreditViewModel() }
    single { ComputeScheduleHandler() }
    single { ComputeScheduleRepository().clearOnTenantSwitch { clear() } }
    single { ComputeScheduleNetwork() } bind IComputeScheduleNetwork::class
    factory { ComputeScheduleViewModel() }
    single { ComputeVolumeHandler() }
    single { ComputeVolumeRepository().clearOnTenantSwitch { clear() } }
    single { ComputeVolumeNetwork() } bind IComputeVolumeNetwork::class
    factory { ComputeVolumeViewModel() }
    single { ComputeApiKeyHandler() }
    single { ComputeApiKeyRepository().clearOnTenantSwitch { clear() } }
    single { ComputeApiKeyNetwork() } bind IComputeApiKeyNetwork::class
    factory { ComputeApiKeyViewModel() }
    single { MarketplaceHandler() }
    // Marketplace breaks the Compute-prefixed naming for its handler and view model, but it is
    // wired the same way as the others.
    single { ComputeMarketplaceRepository().clearOnTenantSwitch { clear() } }
    single { ComputeMarketplaceNetwork() } bind IComputeMarketplaceNetwork::class
    factory { MarketplaceViewModel() }
    // Declaring the same type twice in this module would clash with the first definition, so each
    // of these classes should appear once only.
    single { BillingHandler() }
    single { BillingRepository().clearOnTenantSwitch { clear() } }
    single { BillingNetwork() } bind IBillingNetwork::class
    factory { BillingViewModel() }
}
