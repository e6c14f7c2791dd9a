package com.seldaro.communication.job.ui

import androidx.compose.runtime.Composable

import com.seldaro.communication.job.ui.component.JobCard
import com.seldaro.communication.job.viewModel.JobViewModel
import com.seldaro.communication.seldaro.navigation.route.SeldaroAppNavRoute
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.navigation.NavArgs
import com.seldaro.ui.navigation.navigator.AppNavigator

/** A job row of the find-work list; a tap selects the job and opens its detail screen. */
@Composable
internal fun FindWorkScreenJobItem(job: Job, screenViewModel: JobViewModel) {
    JobCard(job = job) {
        screenViewModel.selectJob(it)
        AppNavigator.shared().navigate(SeldaroAppNavRoute.jobDetail, NavArgs(id = it.id))
    }
}
