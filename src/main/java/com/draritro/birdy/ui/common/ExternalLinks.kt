/*
 * Builds localized links to the legal pages and opens them, or a feedback mail address, with an
 * ACTION_VIEW intent. The boolean picks the "zh" path segment when true and "en" otherwise. Every
 * open call goes through openUrl, which does nothing when no app can handle the intent.
 */
package com.draritro.birdy.ui.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object ExternalLinks {
    private const val BASE_LEGAL_URL = "https://legal-docs.example/legal/android"
    private const val FEEDBACK_EMAIL = "feedback@feedback-mail.example"

    /**
     * For example, true yields a path ending in /zh/privacy.html.
     */
    fun privacyPolicyUrl(isChinese: Boolean): String {
        return "$BASE_LEGAL_URL/${if (isChinese) "zh" else "en"}/privacy.html"
    }

    fun termsUrl(isChinese: Boolean): String {
        return "$BASE_LEGAL_URL/${if (isChinese) "zh" else "en"}/terms.html"
    }

    fun openPrivacyPolicy(context: Context, isChinese: Boolean) {
        openUrl(context, privacyPolicyUrl(isChinese))
    }

    fun openTerms(context: Context, isChinese: Boolean) {
        openUrl(context, termsUrl(isChinese))
    }

    fun openFeedbackEmail(context: Context) {
        // The mailto scheme lets ACTION_VIEW resolve to a mail app.
        openUrl(context, "mailto:$FEEDBACK_EMAIL")
    }

    private fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        } catch (_: ActivityNotFoundException) {
        }
    }
}
