/*
 * Shows the result of a voucher redemption, using a ValidateResponse plus the voucher number and
 * PIN stored under the key constants from ActivityVoucherInfo. On first creation and in
 * onNewIntent these come from intent extras, but only when all three are present. After recreation
 * they come from the saved bundle, which onSaveInstanceState writes back. populateUi then shows
 * either the formatted success text or the text for the returned status.
 */
package com.dalnedor.merchant.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dalnedor.merchant.R
import com.dalnedor.merchant.model.ValidateResponse
import com.dalnedor.merchant.ui.ActivityVoucherInfo.Companion.KEY_VOUCHER_NUMBER
import com.dalnedor.merchant.ui.ActivityVoucherInfo.Companion.KEY_VOUCHER_PIN
import com.dalnedor.merchant.ui.ActivityVoucherInfo.Companion.KEY_VOUCHER_RESPONSE
import com.dalnedor.merchant.ui.custom.AltButton
import com.dalnedor.merchant.ui.custom.AltTextView
import com.dalnedor.merchant.ui.custom.CustomTypefaceSpan
import com.dalnedor.merchant.util.Functions

class ActivityRedeemInfo : ActivityBase() {

    /**
     * The tap does nothing unless the response carries voucherData.
     */
    private val clRedeemAnother = View.OnClickListener {
        if (validateResponse?.voucherData != null)
            finish()
    }

    private var validateResponse: ValidateResponse? = null
    private var voucherNumber: String? = null
    private var voucherPIN: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_info)
        supportActionBar?.hide()
        initUI()
        // On recreation the saved bundle wins over the intent extras; if any extra is missing the
        // fields stay null and populateUi leaves the text unchanged.
        if (savedInstanceState != null)
            getDataFromSavedInstanceState(savedInstanceState)
        else {
            if (intent.hasExtra(KEY_VOUCHER_RESPONSE) && intent.hasExtra(KEY_VOUCHER_NUMBER) && intent.hasExtra(KEY_VOUCHER_PIN)) {
                validateResponse = intent.getParcelableExtra(KEY_VOUCHER_RESPONSE)
                voucherNumber = intent.getStringExtra(KEY_VOUCHER_NUMBER)
                voucherPIN = intent.getStringExtra(KEY_VOUCHER_PIN)
            }
        }
        populateUi()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Every menu item is reported as handled, though only home finishes the activity.
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null response is stored as null and read back as null.
        outState.putParcelable(KEY_VOUCHER_RESPONSE, validateResponse)
        outState.putString(KEY_VOUCHER_NUMBER, voucherNumber)
        outState.putString(KEY_VOUCHER_PIN, voucherPIN)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the this.intent reads below would still see the old intent.
        setIntent(intent)
        // If the new intent lacks any of the three keys, the previous values are kept and redrawn.
        if (this.intent.hasExtra(KEY_VOUCHER_RESPONSE) && this.intent.hasExtra(KEY_VOUCHER_NUMBER) && this.intent.hasExtra(KEY_VOUCHER_PIN)) {
            validateResponse = this.intent.getParcelableExtra(KEY_VOUCHER_RESPONSE)
            voucherNumber = this.intent.getStringExtra(KEY_VOUCHER_NUMBER)
            voucherPIN = this.intent.getStringExtra(KEY_VOUCHER_PIN)
        }
        populateUi()
    }

    private fun initUI() {
        findViewById<AltButton>(R.id.btnRedeemAnother).setOnClickListener(clRedeemAnother)
    }

    private fun populateUi() {
        if (validateResponse != null && validateResponse?.voucherData != null) {
            // REDEEMED_SUCCESS shows the success text with the voucher number formatted in and a bold
            // part. Every other status shows its own status text.
            if (validateResponse?.status != ValidateResponse.REDEEMED_SUCCESS) {

                val txtRedeemInfo = findViewById<AltTextView>(R.id.txtRedeemInfo)
                txtRedeemInfo?.text = validateResponse?.let { validateResponse?.getStatusTextResId(it.status)?.let { resId -> getString(resId) } }

            } else {
                val txtRedeemInfo = findViewById<AltTextView>(R.id.txtRedeemInfo)
                val text = getString(R.string.redeemInfoSuccess)
                // voucherNumber is substituted into the resource's format placeholder; a null
                // number is formatted as the text "null".
                val txtToSet = String.format(text, voucherNumber)
                // The font is loaded from assets each time the success text is built.
                val font = Typeface.createFromAsset(assets, "fonts/Roboto-Bold.ttf")
                // The formatted text and a span carrying the bold font are passed to
                // Functions.addBoldPart.
                txtRedeemInfo?.text = Functions.addBoldPart(txtToSet, CustomTypefaceSpan("", font))
            }
        }

    }

    private fun getDataFromSavedInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // If reading the bundle throws, validateResponse is reset to null, so populateUi shows
            // nothing, even if the number or PIN was already read.
            try {
                validateResponse = savedInstanceState.getParcelable(KEY_VOUCHER_RESPONSE)
                voucherNumber = savedInstanceState.getString(KEY_VOUCHER_NUMBER)
                voucherPIN = savedInstanceState.getString(KEY_VOUCHER_PIN)
            } catch (e: Exception) {
                validateResponse = null
            }

        }
    }
}
