/*
 * Shows the in-app help screen: how-to text rendered from an HTML string resource, plus two
 * tappable phrases. One phrase opens ActivityHelpAccount and the other starts feedback through
 * Functions.sendFeedback. onCreate sets the layout and toolbar before initUI, because initUI looks
 * up views in that layout and attaches the two span fields to them.
 */
package com.dalnedor.merchant.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.dalnedor.merchant.R
import com.dalnedor.merchant.ui.custom.AltTextView
import com.dalnedor.merchant.ui.custom.NonUnderlinedClickableSpan
import com.dalnedor.merchant.util.Functions

class ActivityHelpApp : ActivityBase() {

    /**
     * Created once per activity instance and handed to Functions.addClickablePart in initUI, so a
     * tap on the contact phrase reaches showHelp.
     */
    private val csContactUs: NonUnderlinedClickableSpan = object : NonUnderlinedClickableSpan() {
        override fun onClick(widget: View) {
            showHelp()
        }
    }

    private val csSendFeedback: NonUnderlinedClickableSpan = object : NonUnderlinedClickableSpan() {
        override fun onClick(widget: View) {
            sendFeedback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help_app)

        displayToolbar()

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }

        initUI()
    }

    private fun initUI() {
        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N), so
        // older devices fall back to the one-argument overload.
        findViewById<AltTextView>(R.id.txtHowToUse).text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(getString(R.string.txtHowToUseApp), Html.FROM_HTML_MODE_LEGACY)
            else Html.fromHtml(getString(R.string.txtHowToUseApp))


        findViewById<AltTextView>(R.id.txtContactServices).apply {
            // Without LinkMovementMethod, taps are never routed to the ClickableSpan and its
            // onClick would not fire.
            movementMethod = LinkMovementMethod.getInstance()
            // SPANNABLE keeps the span-bearing text as a Spannable, so the click span stays
            // attached.
            setText(Functions.addClickablePart(getString(R.string.contactServices), csContactUs), TextView.BufferType.SPANNABLE)
        }

        findViewById<AltTextView>(R.id.txtSendFeedback).apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(Functions.addClickablePart(getString(R.string.sendFeedback), csSendFeedback), TextView.BufferType.SPANNABLE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Returns true for every item, so all menu selections count as handled, not just Up.
        return true
    }

    private fun showHelp() {
        startActivity(Intent(this, ActivityHelpAccount::class.java))
    }

    private fun sendFeedback() {
        // A false result from Functions.sendFeedback leads to a long toast saying email is not
        // configured.
        if (!Functions.sendFeedback(this@ActivityHelpApp, "United States")) {
            Toast.makeText(this, R.string.err_email_not_configured, Toast.LENGTH_LONG).show()
        }
    }

}
