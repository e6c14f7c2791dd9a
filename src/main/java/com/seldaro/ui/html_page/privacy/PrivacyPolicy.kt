/*
 * Supplies a fixed, ordered list of Html entries that make up a terms and policy text. The entries
 * live in a file-private read-only list that is built once. On each call, getPrivacyPolicy copies
 * that list into a fresh ArrayList, stores the copy in allData and returns it. Callers may add,
 * remove or reorder items in the returned list without changing the source entries, though the
 * Html objects themselves are shared between copies. Until the first call, allData is an empty
 * list.
 */
package com.seldaro.ui.html_page.privacy

import com.seldaro.core.feature.web.Html

class PrivacyPolicy {
    /**
     * Holds the list from the most recent getPrivacyPolicy call and is empty before the first
     * call; each call replaces it with a new instance, so a list handed out earlier is no longer
     * the one stored here.
     */
    var allData = ArrayList<Html>()
    fun getPrivacyPolicy(): ArrayList<Html> {
        // Copying gives each call its own mutable list; returning privacyPolicyEntries directly
        // would not match the ArrayList return type, and one shared list would let one caller's
        // edits reach the next caller.
        allData = ArrayList(privacyPolicyEntries)
        return allData
    }
}

/**
 * List order is the order callers receive. Entries with h1 carry the numbered headings, and the
 * p-only entries that follow add paragraphs under them. Most entries pass br as an empty string;
 * the one that omits br gets whatever default Html declares. Line breaks inside the strings are
 * literal newline characters, kept exactly as written.
 */
private val privacyPolicyEntries = listOf(
        Html(h1 = "1. Terms",
                p = "By accessing the App, you are agreeing to be bound by these terms of service, all applicable laws and\n" +
                        "regulations, and agree that you are responsible for compliance with any applicable local laws.",
                br = ""),
        Html(p = "If you do not agree with any of these terms, you are prohibited from using or accessing this App."),
        Html(p = "If you do not agree with any of these terms, you are prohibited from using or accessing this App.",
                br = ""),
        Html(p = "The materials contained in this App are protected by applicable copyright and trademark law.",
                br = ""),
        Html(p = "Note : No tolerance for nudity and objectionable content at all.\n" +
                "If you do so we will take necessary action including suspending your account and removing all of your\n" +
                "content.",
                br = ""),
        Html(h1 = "3. Disclaimer",
                p = "The materials on Brightleaf's App are provided on an 'as is' basis. Brightleaf makes no warranties, expressed or\n" +
                        "implied, and hereby disclaims and negates all other warranties including, without limitation, implied\n" +
                        "warranties or conditions of merchantability, fitness for a particular purpose, or non-infringement of\n" +
                        "intellectual property or other violation of rights.",
                br = ""),
        Html(p = "Further, Brightleaf does not warrant or make any representations concerning the accuracy, likely results,\n" +
                "or reliability of the use of the materials on its App or otherwise relating to such materials or on any\n" +
                "sites linked to this App.",
                br = ""),
        Html(h1 = "4. Limitations",
                p = "In no event shall Brightleaf or its suppliers be liable for any damages (including, without limitation,\n" +
                        "damages\nfor loss of data or profit, or due to business interruption) arising out of the use or inability to use the\n" +
                        "materials on Brightleaf's App, even if Brightleaf or a Brightleaf authorized representative has been notified\n" +
                        "orally\nor in writing of the possibility of such damage. Because some jurisdictions do not allow limitations on\n" +
                        "implied\nwarranties, or limitations of liability for consequential or incidental damages, these limitations may not\n" +
                        "apply\nto you.",
                br = ""),
        Html(h1 = "5. Accuracy of materials",
                p = "The materials appearing on Brightleaf's App could include technical, typographical, or photographic errors.\n" +
                        "Brightleaf does not warrant that any of the materials on its App are accurate, complete or current.",
                br = ""),
        Html(p = "Brightleaf may make changes to the materials contained on its App at any time without notice. However,\n" +
                "Brightleaf does\nnot make any commitment to update the materials.",
                br = ""),
        Html(h1 = "6. Links",
                p = "Brightleaf has not reviewed all of the sites linked to its App and is not responsible for the contents of any\n" +
                        "such\nlinked site. The inclusion of any link does not imply endorsement by Brightleaf of the site. Use of any such\n" +
                        "linked App is at the user's own risk.",
                br = ""),
        Html(h1 = "7. Modifications",
                p = "Brightleaf may revise these terms of service for its App at any time without notice. By using this App,\n" +
                        "you\nare agreeing to be bound by the then current version of these terms of service.",
                br = ""),
        Html(h1 = "8. Governing Law",
                p = "These terms and conditions are governed by and construed in accordance with the laws of California USA\n" +
                        "and\nyou irrevocably submit to the exclusive jurisdiction of the courts in that State or location.",
                br = ""))
