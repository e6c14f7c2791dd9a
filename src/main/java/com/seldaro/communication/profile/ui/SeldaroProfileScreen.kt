/*
 * Renders a profile screen from two view models: the profile view model supplies the profile shown
 * in the personal and professional cards, and the media-file view model supplies the header image
 * URL for the current user. Both loads start in one effect keyed on the user id from AuthHandler.
 * Results arrive separately, the profile through a collected StateFlow and the image URL through a
 * callback that writes remembered state, and each update triggers recomposition. The top bar sits
 * outside the scrolling column, so only the header and cards scroll.
 */
package com.seldaro.communication.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.profile.ui.component.PersonalInfoCard
import com.seldaro.communication.profile.ui.component.ProfessionalInfoCard
import com.seldaro.communication.profile.viewModel.SeldaroProfileViewModel
import com.seldaro.ui.component.card.InfoCard
import com.seldaro.ui.component.lifecycle.rememberViewModel
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.component.profile.ProfileHeader
import com.seldaro.ui.core.mediaFile.viewModel.MediaFileViewModel
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

class SeldaroProfileScreen {

  @Composable
  fun Content() {

    // Profile data
    val profileViewModel = rememberViewModel { SeldaroProfileViewModel() }
    // The delegated read recomposes the cards on every new profile emission; with no initial value
    // passed, the flow's current value is shown until retrieveProfile updates it.
    val profile by profileViewModel.profile.collectAsState()
    val mediaFileViewModel = rememberViewModel { MediaFileViewModel() }
    val userId = AuthHandler.shared().userId
    // Starts empty so the header can render before the media load finishes; remember keeps the URL
    // across recompositions.
    val profileImageUrl = remember { mutableStateOf("") }

    // Keyed on userId, so a changed id cancels this coroutine and reruns both loads, while
    // recompositions with the same id do not.
    LaunchedEffect(userId) {
      profileViewModel.retrieveProfile()
      // A null result maps to an empty string, the same value the header starts with.
      mediaFileViewModel.loadMedia(userId) { fileUrl ->
        profileImageUrl.value = fileUrl?.fileUrl ?: ""
      }
    }

    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      SeldaroTopBar(
        title = "Profile",
        onBack = {
          AppNavigator.shared().navigateBackSafe()
        }
      )

      // The cards render in a fixed order: the professional card takes its job title from
      // profile.roleType but a fixed employment type, and the educational card has empty content.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {

        // Profile Header
        ProfileHeader(
          profile = profileImageUrl.value,
          onClick = {}
        )

        Spacer(Modifier.height(SeldaroDesignSystem.spacing.sm))

        // Personal Info Card
        InfoCard(
          title = "Personal Info.",
          icon = Icons.Default.Person,
          onClick = {},
          content = {
            PersonalInfoCard(profile)
          }
        )

        // Professional Info Card
        InfoCard(
          title = "Professional Info.",
          icon = Icons.Default.Work,
          onClick = {},
          content = {
            ProfessionalInfoCard(
              jobTitle = profile.roleType,
              employmentType = "Full-time",
            )
          }
        )

        // Educational Info Card
        InfoCard(
          title = "Educational Info.",
          icon = Icons.Default.School,
          onClick = {},
          content = {}
        )

        // Bottom space uses the design system's avatar spacing token after the last card.
        Spacer(Modifier.height(SeldaroDesignSystem.spacing.avatar))
      }
    }
  }
}
