/*
 * Renders a searchable help screen: a fixed list of eight question-and-answer entries is filtered
 * by a saveable search query and shown as expandable cards in a lazy column. Content owns the
 * query state, and each keystroke updates it, which recomputes the filtered list and recomposes
 * the column. The column always shows the search field and two heading texts, then one FAQItem
 * card per matching entry, or a no-results text when nothing matches. Each FAQItem keeps its own
 * expanded flag keyed by the entry id, so cards open and close independently of the search.
 */
package com.seldaro.ui.screens.support

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.ui.component.card.SeldaroElevatedCard
import com.seldaro.ui.component.navigation.SeldaroTopBar
import com.seldaro.ui.navigation.adaptive.adaptiveHorizontalPadding
import com.seldaro.ui.navigation.navigator.AppNavigator
import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Holds no fields; all screen state lives inside the composition that Content creates.
 */
class HelpScreen {
    @Composable
    fun Content() {
        // The adaptive value is used only as the list's horizontal content padding, so the search
        // field, headings and cards share the same side inset.
        val horizontalPadding = adaptiveHorizontalPadding()
        // rememberSaveable keeps the query across configuration changes such as rotation, and the
        // empty string means no filtering.
        var searchQuery by rememberSaveable { mutableStateOf("") }

        // remember with no keys builds the list once for the composition's lifetime, so the
        // entries are not rebuilt on every keystroke. Their ids must stay unique because they key
        // both the lazy items and each card's saved expansion state.
        val allFaqs = remember {
            listOf(
                FAQ(
                    id = "1",
                    question = "How do I create an account?",
                    answer = "To create an account, tap the 'Sign Up' button on the login screen. Enter your email, phone number, and create a password. You'll receive a verification code to confirm your account."
                ),
                FAQ(
                    id = "2",
                    question = "How do I reset my password?",
                    answer = "On the login screen, tap 'Forgot Password'. Enter your email address, and we'll send you a link to reset your password. Follow the instructions in the email to create a new password."
                ),
                FAQ(
                    id = "3",
                    question = "How do I track my order?",
                    answer = "Go to Account > Orders to view all your orders. Tap on any order to see detailed tracking information, including current status and estimated delivery date."
                ),
                FAQ(
                    id = "4",
                    question = "What payment methods do you accept?",
                    answer = "We accept credit cards (Visa, MasterCard, American Express), debit cards, UPI, net banking, and digital wallets. All payments are processed securely."
                ),
                FAQ(
                    id = "5",
                    question = "How do I change my delivery address?",
                    answer = "Go to Account > Addresses to add, edit, or delete delivery addresses. You can also select a different address during checkout."
                ),
                FAQ(
                    id = "6",
                    question = "What is your return policy?",
                    answer = "Most items can be returned within 30 days of delivery. The item must be unused and in original packaging. Go to Account > Orders and select 'Return Item' to initiate a return."
                ),
                FAQ(
                    id = "7",
                    question = "How do I contact customer support?",
                    answer = "You can reach us through the Contact Support option in the Help section, or email us at support@helpdesk.example. We typically respond within 24 hours."
                ),
                FAQ(
                    id = "8",
                    question = "How do I cancel my order?",
                    answer = "You can cancel an order before it's shipped. Go to Account > Orders, select the order, and tap 'Cancel Order'. Refunds are processed within 5-7 business days."
                )
            )
        }

        // Filter FAQs based on search query
        val faqs = remember(searchQuery, allFaqs) {
            // A query of a single space is not empty, so it still runs the filter, and here it
            // keeps every entry because all questions contain spaces.
            if (searchQuery.isNotEmpty()) {
                // Uses a case-insensitive substring match on question or answer and keeps the
                // original order. For example, the query "ORDER" keeps entries 3, 6 and 8: 3 and 8
                // match on the question, and 6 matches on "Orders" in its answer.
                allFaqs.filter { faq ->
                    faq.question.contains(searchQuery, ignoreCase = true) ||
                    faq.answer.contains(searchQuery, ignoreCase = true)
                }
            } else {
                // An empty query returns the full list unchanged.
                allFaqs
            }
        }

        // The back action goes through the shared navigator. The scaffold's inner padding is
        // applied to the column so the content starts below the top bar.
        Scaffold(
            topBar = { SeldaroTopBar(title = "Help & Support", onBack = { AppNavigator.shared().navigateBackSafe() }) }
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(
                    horizontal = horizontalPadding,
                    vertical = SeldaroDesignSystem.spacing.lg
                ),
                verticalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.md)
            ) {
                // The search field is the first lazy item, so it scrolls away with the list
                // instead of staying pinned.
                item {
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search help...") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // Clearing resets the query to empty, which restores the full list
                                // and removes this button, since the button is composed only for a
                                // nonempty query.
                                IconButton(onClick = { searchQuery = "" }) {
                                    Icon(Icons.Default.Close, "Clear")
                                }
                            }
                        },
                        singleLine = true,
                        shape = SeldaroDesignSystem.shapes.medium,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerLowest
                        )
                    )
                }

                // Each heading is its own item, so the column's md spacing also separates the
                // headings from each other and from the search field.
                item {
                    Text(
                        text = "Frequently Asked Questions",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }

                item {
                    Text(
                        text = "Quick answers to common questions",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // FAQ Items
                items(
                    items = faqs,
                    key = { it.id }
                ) { FAQItem(it) }

                // Empty state
                if (faqs.isEmpty()) {
                    // This item is added only when the filter matches nothing. It then follows the
                    // subtitle directly, because no FAQ items were emitted.
                    item {
                        Text(
                            text = "No results found",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }
            }
        }
    }
}

/** One question and its answer in the help list; [id] keys the list item. */
private data class FAQ(
    val id: String,
    val question: String,
    val answer: String,
)

/** A question card that expands to show its answer when tapped. */
@Composable
private fun FAQItem(faq: FAQ) {
    /**
     * The id key ties the saved flag to this entry, so a card reused for a different entry does
     * not inherit that entry's open state. Every card starts collapsed.
     */
    var expanded by rememberSaveable(faq.id) { mutableStateOf(false) }
    /**
     * animateContentSize on the card animates its height when the answer text below the row is
     * added or removed on tap.
     */
    SeldaroElevatedCard(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = SeldaroDesignSystem.shapes.medium,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(SeldaroDesignSystem.spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the question all the width left after the icon, so long questions
            // wrap instead of pushing the chevron off the card.
            Text(
                text = faq.question,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The icon has no content description, so the question text is the only label screen
            // readers get for the card.
            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
        }
        // The answer is composed only while the card is expanded. Its padding leaves out the top
        // because the row above already supplies that spacing.
        if (expanded) {
            Text(
                text = faq.answer,
                modifier = Modifier.padding(
                    start = SeldaroDesignSystem.spacing.lg,
                    end = SeldaroDesignSystem.spacing.lg,
                    bottom = SeldaroDesignSystem.spacing.lg,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
