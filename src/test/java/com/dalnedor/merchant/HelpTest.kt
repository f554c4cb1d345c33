/*
 * Robolectric tests for the two help screens. They cover the app help's bold and clickable parts
 * and where its links lead, and the account help's country list, locale default, support hours and
 * mail. Mail is checked by registering a mail handler for mailto SENDTO intents and reading the
 * next started intent. Without that handler the screen toasts instead.
 */
package com.dalnedor.merchant

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.dalnedor.merchant.TestService.app
import com.dalnedor.merchant.TestService.nextStarted
import com.dalnedor.merchant.model.Country
import com.dalnedor.merchant.ui.ActivityHelpAccount
import com.dalnedor.merchant.ui.ActivityHelpApp
import com.dalnedor.merchant.ui.ActivityLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    /** Registers a mail app on the host device */
    private fun installMailApp() {
        // The filter must match the mail intent in all three parts: the SENDTO action, the DEFAULT
        // category and the mailto scheme. Otherwise Functions.sendEmail's resolveActivity check
        // finds nothing and returns false.
        val mailApp = ComponentName("test.mail", "test.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(app.packageManager).addIntentFilterForActivity(mailApp, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
    }

    /**
     * Consumes the next started intent, so each call checks a different one. Returns the mailto
     * URI, which carries the recipient.
     */
    private fun mailSentTo(activity: android.app.Activity): String {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        return intent.data.toString()
    }

    /**
     * single() fails the test unless exactly one ClickableSpan is on the text. The returned string
     * is exactly the text that span covers.
     */
    private fun clickablePart(view: TextView): Pair<String, ClickableSpan> {
        val text = view.text as Spanned
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString() to span
    }

    /**
     * Reaches the account help as a user does, through the sign-in screen's help link. It builds
     * the screen from the exact intent that was started, so any extras it carries are in place.
     */
    private fun helpAccountFromSignIn(): ActivityHelpAccount {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        login.findViewById<View>(R.id.txtNeedHelp).performClick()
        return Robolectric.buildActivity(ActivityHelpAccount::class.java, nextStarted(login, ActivityHelpAccount::class.java)).setup().get()
    }

    @Test
    fun helpForTheAppLinksToContactAndFeedback() {
        installMailApp()
        val help = Robolectric.buildActivity(ActivityHelpApp::class.java).setup().get()
        val howTo = help.findViewById<TextView>(R.id.txtHowToUse).text as Spanned
        // The text must be rendered as spans, not shown with raw bold tags. The first StyleSpan
        // must cover exactly the word Scan.
        assertFalse(howTo.contains("<b>"))
        assertEquals("Scan", howTo.getSpans(0, howTo.length, StyleSpan::class.java).map { howTo.subSequence(howTo.getSpanStart(it), howTo.getSpanEnd(it)).toString() }.first())

        val (contact, contactSpan) = clickablePart(help.findViewById(R.id.txtContactServices))
        assertEquals("Contact us", contact)
        val paint = TextPaint()
        // Applying the span's draw state to a fresh paint shows whether the link is underlined; it
        // must not be.
        contactSpan.updateDrawState(paint)
        assertFalse(paint.isUnderlineText)
        // Contact leads to the account help screen rather than straight to a mail app.
        contactSpan.onClick(help.findViewById(R.id.txtContactServices))
        nextStarted(help, ActivityHelpAccount::class.java)

        val (feedback, feedbackSpan) = clickablePart(help.findViewById(R.id.txtSendFeedback))
        assertEquals("Send us your feedback", feedback)
        feedbackSpan.onClick(help.findViewById(R.id.txtSendFeedback))
        assertEquals("mailto:feedback@dalnedor.com", mailSentTo(help))
    }

    @Test
    fun helpWithTheAccountListsSixCountriesAndDefaultsToTheUS() {
        val help = helpAccountFromSignIn()
        val spinner = help.findViewById<Spinner>(R.id.spnCountry)
        // Reads every spinner entry. The countries must come sorted by name, and each needs its
        // own flag, checked by counting distinct resource ids.
        val countries = (0 until spinner.count).map { spinner.getItemAtPosition(it) as Country }
        assertEquals(listOf("Canada", "France", "Germany", "Spain", "United Kingdom", "United States"), countries.map { it.countryName })
        assertEquals(6, countries.map { it.flagResId }.toSet().size)
        assertEquals("United States", (spinner.selectedItem as Country).countryName)
        assertEquals(help.getString(R.string.supportHoursUS), help.findViewById<TextView>(R.id.txtSupportHours).text.toString())

        help.findViewById<View>(R.id.btnContactUs).performClick()
        // No mail app is registered in this test, so contacting support must toast rather than
        // start an activity.
        assertEquals(help.getString(R.string.err_email_not_configured), ShadowToast.getTextOfLatestToast())
    }

    /**
     * In a French locale, the screen must preselect France and show its support days and hours,
     * and Contact us must mail France's support mailbox.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    fun helpWithTheAccountFollowsTheLocaleAndMailsThatCountry() {
        installMailApp()
        val help = helpAccountFromSignIn()
        assertEquals("France", (help.findViewById<Spinner>(R.id.spnCountry).selectedItem as Country).countryName)
        assertEquals(help.getString(R.string.supportDaysFR), help.findViewById<TextView>(R.id.txtSupportDaysOfWeek).text.toString())
        assertEquals(help.getString(R.string.supportHoursFR), help.findViewById<TextView>(R.id.txtSupportHours).text.toString())

        help.findViewById<View>(R.id.btnContactUs).performClick()
        assertEquals("mailto:support.fr@dalnedor.com", mailSentTo(help))
    }
}
