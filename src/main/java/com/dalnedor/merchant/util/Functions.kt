package com.dalnedor.merchant.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.util.Log
import android.view.inputmethod.InputMethodManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Functions {
    private const val FEEDBACK_EMAIL = "feedback@dalnedor.com"

    // The part of a string resource between these marks is the one that gets a span
    private const val PART_START = '['
    private const val PART_END = ']'

    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Opens a mail app with a feedback mail.
     *
     * @return false, if no mail app can send it
     */
    fun sendFeedback(context: Context, country: String): Boolean {
        return sendEmail(context, FEEDBACK_EMAIL, "Feedback ($country)")
    }

    /**
     * Opens a mail app with a mail to the given support address.
     *
     * @return false, if no mail app can send it
     */
    fun contactServices(context: Context, country: String, email: String): Boolean {
        return sendEmail(context, email, "Support request ($country)")
    }

    private fun sendEmail(context: Context, address: String, subject: String): Boolean {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        if (intent.resolveActivity(context.packageManager) == null) {
            return false
        }
        context.startActivity(intent)
        return true
    }

    /**
     * @return the text without its marks, with the marked part clickable
     */
    fun addClickablePart(text: String, clickableSpan: ClickableSpan): SpannableStringBuilder {
        return spanMarkedPart(text, clickableSpan)
    }

    /**
     * @return the text without its marks, with the marked part in the span's (bold) typeface
     */
    fun addBoldPart(text: String, typefaceSpan: MetricAffectingSpan): SpannableStringBuilder {
        return spanMarkedPart(text, typefaceSpan)
    }

    private fun spanMarkedPart(text: String, span: Any): SpannableStringBuilder {
        val start = text.indexOf(PART_START)
        val end = text.indexOf(PART_END, start + 1)
        if (start < 0 || end < 0) {
            return SpannableStringBuilder(text)
        }
        val builder = SpannableStringBuilder(text.substring(0, start))
            .append(text.substring(start + 1, end))
            .append(text.substring(end + 1))
        builder.setSpan(span, start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    fun getFormattedDate(timeInMillis: Long): String {
        return SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(timeInMillis))
    }

    fun printLogInfo(tag: String, message: String) {
        Log.i(tag, message)
    }
}
