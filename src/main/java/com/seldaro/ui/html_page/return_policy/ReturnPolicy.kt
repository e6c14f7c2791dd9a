/*
 * Supplies the ordered heading-and-paragraph blocks for a policy page from a fixed, file-private
 * list, handing out a fresh copy on each request. getReturnPolicy copies returnPolicyEntries into
 * a new ArrayList, stores it in allData and returns that same list object. A caller that edits the
 * returned list therefore also edits allData, until the next call replaces it. returnPolicyEntries
 * is a read-only List that the class never changes, so every call starts again from the same
 * entries. No call order is needed; allData is just an empty list until getReturnPolicy first
 * runs.
 */
package com.seldaro.ui.html_page.return_policy

import com.seldaro.ui.html_page.HtmlContent

/**
 * Each instance keeps its own allData. Two ReturnPolicy objects never share a list, although they
 * share the HtmlContent objects taken from returnPolicyEntries.
 */
class ReturnPolicy {
    /**
     * Reassigned, not appended to, on each getReturnPolicy call, so it always holds the list from
     * the latest call.
     */
    var allData: ArrayList<HtmlContent> = arrayListOf()
    /**
     * Returns a mutable ArrayList rather than the shared read-only list, so callers can add,
     * remove or reorder items without affecting later calls. The result is never empty while
     * returnPolicyEntries has entries.
     */
    fun getReturnPolicy(): ArrayList<HtmlContent> {
        // ArrayList(collection) makes a shallow copy. The list is new, but each HtmlContent
        // element is the same object held in returnPolicyEntries.
        allData = ArrayList(returnPolicyEntries)
        // Returns the object just stored in allData, not another copy. Reading allData right after
        // this call gives the same list reference.
        return allData
    }
}

/**
 * ArrayList(...) keeps this order, so entries are returned in exactly the order written here. Some
 * entries omit the h2 heading and take HtmlContent's defaults. Line breaks in paragraphs are
 * literal \n characters and are passed to HtmlContent unchanged.
 */
private val returnPolicyEntries = listOf(
    HtmlContent(
        h2 = "1. Terms",
        p = "By accessing the App, you are agreeing to be bound by these terms of service, all applicable laws and\n" +
                "regulations, and agree that you are responsible for compliance with any applicable local laws."
    ),
    HtmlContent(
        p = "If you do not agree with any of these terms, you are prohibited from using or accessing this App."
    ),
    HtmlContent(
        p = "If you do not agree with any of these terms, you are prohibited from using or accessing this App."
    ),
    HtmlContent(
        p = "The materials contained in this App are protected by applicable copyright and trademark law."
    ),
    HtmlContent(
        p = "Note : No tolerance for nudity and objectionable content at all.\n" +
                "If you do so we will take necessary action including suspending your account and removing all of your\n" +
                "content."
    ),
    HtmlContent(
        h2 = "3. Disclaimer",
        p = "The materials on Brightmart's App are provided on an 'as is' basis. Brightmart makes no warranties, expressed or\n" +
                "implied, and hereby disclaims and negates all other warranties including, without limitation, implied\n" +
                "warranties or conditions of merchantability, fitness for a particular purpose, or non-infringement of\n" +
                "intellectual property or other violation of rights."
    ),
    HtmlContent(
        p = "Further, Brightmart does not warrant or make any representations concerning the accuracy, likely results,\n" +
                "or reliability of the use of the materials on its App or otherwise relating to such materials or on any\n" +
                "sites linked to this App."
    ),
    HtmlContent(
        h2 = "4. Limitations",
        p = "In no event shall Brightmart or its suppliers be liable for any damages (including, without limitation,\n" +
                "damages\n" +
                "for loss of data or profit, or due to business interruption) arising out of the use or inability to use the\n" +
                "materials on Brightmart's App, even if Brightmart or a Brightmart authorized representative has been notified\n" +
                "orally\n" +
                "or in writing of the possibility of such damage. Because some jurisdictions do not allow limitations on\n" +
                "implied\n" +
                "warranties, or limitations of liability for consequential or incidental damages, these limitations may not\n" +
                "apply\n" +
                "to you."
    ),
    HtmlContent(
        h2 = "5. Accuracy of materials",
        p = "The materials appearing on Brightmart's App could include technical, typographical, or photographic errors.\n" +
                "Brightmart does not warrant that any of the materials on its App are accurate, complete or current."
    ),
    HtmlContent(
        p = "Brightmart may make changes to the materials contained on its App at any time without notice. However,\n" +
                "Brightmart does\n" +
                "not make any commitment to update the materials."
    ),
    HtmlContent(
        h2 = "6. Links",
        p = "Brightmart has not reviewed all of the sites linked to its App and is not responsible for the contents of any\n" +
                "such\n" +
                "linked site. The inclusion of any link does not imply endorsement by Brightmart of the site. Use of any such\n" +
                "linked App is at the user's own risk."
    ),
    HtmlContent(
        h2 = "7. Modifications",
        p = "Brightmart may revise these terms of service for its App at any time without notice. By using this App,\n" +
                "you\n" +
                "are agreeing to be bound by the then current version of these terms of service."
    ),
    HtmlContent(
        h2 = "8. Governing Law",
        p = "These terms and conditions are governed by and construed in accordance with the laws of California USA\n" +
                "and\n" +
                "you irrevocably submit to the exclusive jurisdiction of the courts in that State or location."
    )
)
