/*
 * Shows the privacy policy as a full-screen page: a top bar with a localized title and a back
 * action, above a scrolling list with one HtmlContent item for each HTML string that PrivacyPolicy
 * returns.
 */
package com.seldaro.ui.screens.policy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.seldaro.ui.component.html.HtmlContent
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.html_page.privacy.PrivacyPolicy
import com.seldaro.ui.locale.seldaroString
import com.seldaro.ui.navigation.navigator.AppNavigator

class PrivacyPolicyScreen {

    @Composable
    fun Content(){
        val list = PrivacyPolicy().getPrivacyPolicy()

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SeldaroTopBar(
                title = seldaroString("ui", "privacy_policy"),
                onBack = { AppNavigator.shared().navigateBackSafe() }
            )
            
            // weight(1f) gives the list only the height left below the top bar, so the list
            // scrolls inside that space.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Items are keyed by position, so keys stay unique even when two HTML strings are
                // identical.
                itemsIndexed(list,key = { index,html -> index }){ index,html ->
                    HtmlContent(html)
                }
            }
        }
    }

}
