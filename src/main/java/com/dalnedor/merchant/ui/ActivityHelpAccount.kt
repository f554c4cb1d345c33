/*
 * Shows a spinner of six support countries, each with a flag, support days and hours, and fills
 * two text views with the days and hours of the chosen one. onCreate builds the list and
 * preselects the entry that matches the device locale's country. The spinner's selection listener
 * keeps selectedCountry in step and refreshes the text. The Contact Us button maps
 * selectedCountry's name to a support address from REPORT_EMAIL and hands it to
 * Functions.contactServices, showing a toast when that returns false. The country order in initUI
 * must agree with the indices used in the locale preselection.
 */
package com.dalnedor.merchant.ui

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast

import com.dalnedor.merchant.R
import com.dalnedor.merchant.adapters.AdapterCountries
import com.dalnedor.merchant.model.Country
import com.dalnedor.merchant.ui.custom.AltButton
import com.dalnedor.merchant.ui.custom.AltTextView
import com.dalnedor.merchant.util.Functions
import com.dalnedor.merchant.util.REPORT_EMAIL

/**
 * Activity that displays the support days and hours per country and lets the user contact support
 */

class ActivityHelpAccount : ActivityBase() {

    private val clContactUs = View.OnClickListener {
        contactUs()
    }

    /**
     * Set only by CountrySelectedListener. It is null until the first selection callback, and
     * while it is null emailAddressByCountry falls back to the US address.
     */
    var selectedCountry: Country? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help_account)

        // show the toolbar for the app
        this.displayToolbar()

        // show a back button on the menu to navigate back
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }

        this.initUI()
        // populateUI reads the spinner's selectedItem directly, so it can show the preselected
        // country before the listener has fired.
        this.populateUI()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        // if the user clicked the top left corner for the back button
            android.R.id.home -> finish()
        }

        // Returns true for every item, including items not handled here, so the superclass handler
        // is never called.
        return true
    }

    private fun initUI() {
        findViewById<AltButton>(R.id.btnContactUs).setOnClickListener(this.clContactUs)

        // The array is filled index by index and then checked with requireNoNulls, which throws
        // IllegalArgumentException if any slot is still empty.
        val countries = arrayOfNulls<Country>(6)

        var countryName: String = getString(R.string.countryCanada)
        var days: String = getString(R.string.supportDaysUS)
        var hours: String = getString(R.string.supportHoursUS)
        // Canada reuses the US support days and hours strings.
        countries[0] = Country(R.drawable.ca_flag, countryName, days, hours)

        countryName = getString(R.string.countryFrance)
        days = getString(R.string.supportDaysFR)
        hours = getString(R.string.supportHoursFR)
        countries[1] = Country(R.drawable.fr_flag, countryName, days, hours)

        countryName = getString(R.string.countryGermany)
        days = getString(R.string.supportDaysDE)
        hours = getString(R.string.supportHoursDE)
        countries[2] = Country(R.drawable.de_flag, countryName, days, hours)

        countryName = getString(R.string.countrySpain)
        days = getString(R.string.supportDaysES)
        hours = getString(R.string.supportHoursES)
        countries[3] = Country(R.drawable.es_flag, countryName, days, hours)

        countryName = getString(R.string.countryUK)
        days = getString(R.string.supportDaysUK)
        hours = getString(R.string.supportHoursUK)
        countries[4] = Country(R.drawable.uk_flag, countryName, days, hours)

        countryName = getString(R.string.countryUS)
        days = getString(R.string.supportDaysUS)
        hours = getString(R.string.supportHoursUS)
        countries[5] = Country(R.drawable.us_flag, countryName, days, hours)

        val adCountries = AdapterCountries(this, R.layout.list_item_countries, countries.requireNoNulls())
        findViewById<Spinner>(R.id.spnCountry).adapter = adCountries
        // The listener is registered before the preselection below, so that selection is reported
        // to it.
        findViewById<Spinner>(R.id.spnCountry).onItemSelectedListener = CountrySelectedListener()

        // Configuration.locales exists from API 24 (N); older versions read the single deprecated
        // locale field.
        val country = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0).country
        } else {
            resources.configuration.locale.country
        }

        // An empty country code leaves the spinner on its default first entry, Canada. Any code
        // not matched below selects the US at index 5. For example, an en_GB locale gives "GB",
        // which matches the "gb" test and selects index 4.
        if (!TextUtils.isEmpty(country)) {
            if (country.compareTo("ca", ignoreCase = true) == 0) {
                findViewById<Spinner>(R.id.spnCountry).setSelection(0)
            } else if (country.compareTo("fr", ignoreCase = true) == 0) {
                findViewById<Spinner>(R.id.spnCountry).setSelection(1)
            } else if (country.compareTo("de", ignoreCase = true) == 0) {
                findViewById<Spinner>(R.id.spnCountry).setSelection(2)
            } else if (country.compareTo("es", ignoreCase = true) == 0) {
                findViewById<Spinner>(R.id.spnCountry).setSelection(3)
            } else if (country.compareTo("uk", ignoreCase = true) == 0 || country.compareTo("gb", ignoreCase = true) == 0) {
                findViewById<Spinner>(R.id.spnCountry).setSelection(4)
            } else {
                findViewById<Spinner>(R.id.spnCountry).setSelection(5)
            }
        }
    }

    /**
     * Display the support days and hours of the selected country in the UI
     */
    private fun populateUI() {
        // selectedItem is null when nothing is selected, for example with an empty adapter. The
        // cast to Country? plus the elvis operator then returns without touching the text views.
        val country = findViewById<Spinner>(R.id.spnCountry).selectedItem as Country?
                ?: // We don't have a selected country
                return

        // Display the support days and hours
        findViewById<AltTextView>(R.id.txtSupportDaysOfWeek).text = country.supportWeekdays
        findViewById<AltTextView>(R.id.txtSupportHours).text = country.supportHours
    }

    inner class CountrySelectedListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
            // Stores the choice before redrawing, so a later Contact Us tap uses the country now
            // shown.
            selectedCountry = parent.getItemAtPosition(pos) as Country?
            populateUI()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            // Clears only the stored choice; the support text from the previous selection stays on
            // screen.
            selectedCountry = null
        }
    }

    /**
     * Get the email address of the support team for the selected country
     *
     * @return email address
     */
    private val emailAddressByCountry: String
        get() {
            // Countries are matched by their displayed name from string resources, which are the
            // same strings initUI put into the list, so the match holds in any app language. For
            // example, choosing the France entry gives getString(R.string.countryFrance), which
            // maps to REPORT_EMAIL.FR.
            val countryName = selectedCountry?.countryName

            val reportEmail = when (countryName) {
                getString(R.string.countryUS) -> REPORT_EMAIL.US
                getString(R.string.countryCanada) -> REPORT_EMAIL.CA
                getString(R.string.countryFrance) -> REPORT_EMAIL.FR
                getString(R.string.countryGermany) -> REPORT_EMAIL.DE
                getString(R.string.countrySpain) -> REPORT_EMAIL.ES
                getString(R.string.countryUK) -> REPORT_EMAIL.UK
                else -> REPORT_EMAIL.US
            }

            return reportEmail.email
        }

    /**
     * Respond to the Contact Us button and send an email to the support team
     */
    private fun contactUs() {
        // A false result from contactServices is reported to the user as email not being
        // configured.
        if (!Functions.contactServices(this, "United States", emailAddressByCountry)) {
            Toast.makeText(this, R.string.err_email_not_configured, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        const val TAG = "ACTIVITY_HELP_ACCOUNT"
    }
}
