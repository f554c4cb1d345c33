/*
 * Displays a voucher check result and lets the merchant either redeem the voucher or leave the
 * screen. The response, number and PIN arrive as intent extras under the companion keys. They are
 * kept in fields, survive recreation through the saved-instance bundle, and are redrawn by
 * populateUi after both onCreate and onNewIntent. A Redeem tap goes through clRedeem and
 * redeemOrGoBack to requestRedeemVoucher, which sends the stored login with the number and PIN
 * over Retrofit. The callback then either re-enables the button or passes the new response to
 * showRedeemInfo. That method opens ActivityRedeemInfo with the same keys and closes this screen.
 */
package com.dalnedor.merchant.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.dalnedor.merchant.R
import com.dalnedor.merchant.model.ValidateResponse
import com.dalnedor.merchant.retrofit.RequestInterface
import com.dalnedor.merchant.retrofit.RetrofitBuilder
import com.dalnedor.merchant.ui.custom.AltButton
import com.dalnedor.merchant.ui.custom.AltTextView
import com.dalnedor.merchant.ui.custom.BackgroundTints
import com.dalnedor.merchant.util.Functions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows a validated voucher and, only when its status is VALID, offers to redeem it. Any other status
 * turns the button into a way back.
 */
class ActivityVoucherInfo : ActivityBase() {

    /**
     * These keys serve both as intent extras and as saved-state keys, and showRedeemInfo reuses
     * them for the intent to ActivityRedeemInfo.
     */
    companion object {
        const val KEY_VOUCHER_RESPONSE = "VOUCHER_RESPONSE"
        const val KEY_VOUCHER_NUMBER = "VOUCHER_NUMBER"
        const val KEY_VOUCHER_PIN = "VOUCHER_PIN"
    }

    /**
     * Set only when a redeem request starts.
     */
    private var requestInterface: RequestInterface? = null
    /**
     * Assigned from the layout in onCreate, before any request can toggle its visibility.
     */
    override var progressBar: ProgressBar? = null

    /**
     * The voucher fields stay null until filled from the intent or saved state. populateUi needs
     * validateResponse, and a redeem needs all three.
     */
    private var validateResponse: ValidateResponse? = null
    private var voucherNumber: String? = null
    private var voucherPIN: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_info)

        // clRedeem is a property initialised when the object is constructed, so it is already set
        // here even though it is declared further down.
        findViewById<AltButton>(R.id.btnRedeem).setOnClickListener(clRedeem)

        displayToolbar()

        // The up arrow's tap reaches onOptionsItemSelected as android.R.id.home, which closes the
        // screen.
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        progressBar = findViewById(R.id.progressBar)

        // A recreated activity reads the bundle instead of the intent. The intent is read only
        // when all three extras exist; if any one is missing, nothing is read and populateUi shows
        // just an error toast.
        if (savedInstanceState != null) {
            getDataFromSavedInstanceState(savedInstanceState)
        } else if (intent.hasExtra(KEY_VOUCHER_RESPONSE)
            && intent.hasExtra(KEY_VOUCHER_NUMBER)
            && intent.hasExtra(KEY_VOUCHER_PIN)
        ) {
            validateResponse = intent.getParcelableExtra(KEY_VOUCHER_RESPONSE)
            voucherNumber = intent.getStringExtra(KEY_VOUCHER_NUMBER)
            voucherPIN = intent.getStringExtra(KEY_VOUCHER_PIN)
        }

        populateUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Null values are stored as they are and come back as null.
        outState.putParcelable(KEY_VOUCHER_RESPONSE, validateResponse)
        outState.putString(KEY_VOUCHER_NUMBER, voucherNumber)
        outState.putString(KEY_VOUCHER_PIN, voucherPIN)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so this.intent returns the new extras. If the new intent
        // lacks any extra, the old fields are kept and redrawn.
        setIntent(intent)
        if (this.intent.hasExtra(KEY_VOUCHER_RESPONSE)
            && this.intent.hasExtra(KEY_VOUCHER_NUMBER)
            && this.intent.hasExtra(KEY_VOUCHER_PIN)
        ) {
            validateResponse = this.intent.getParcelableExtra(KEY_VOUCHER_RESPONSE)
            voucherNumber = this.intent.getStringExtra(KEY_VOUCHER_NUMBER)
            voucherPIN = this.intent.getStringExtra(KEY_VOUCHER_PIN)
        }

        populateUi()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every item returns true, marking it as handled, even though only home acts.
            android.R.id.home -> finish()
        }
        return true
    }

    /**
     * A null response or body, such as on an HTTP error, gets a toast and lets Redeem be tapped
     * again. Otherwise the body is forwarded.
     */
    private fun handleRedeemResponse(response: Response<ValidateResponse>?) {
        // A null response and a non-2xx reply both end here, because Retrofit leaves body() null
        // for HTTP errors.
        if (response?.body() == null) {
            Toast.makeText(this, R.string.err_could_not_communicate_with_server, Toast.LENGTH_LONG).show()
            setProgressBarVisibility(View.GONE)
            findViewById<AltButton>(R.id.btnRedeem).isEnabled = true
        } else {
            // Forwards the redeem response itself, whatever status it carries.
            showRedeemInfo(response.body())
        }
    }

    private fun populateUi() {
        // The field is copied into a local so the compiler can smart-cast it to non-null below.
        val validateResponse = validateResponse
        if (validateResponse == null) {
            Toast.makeText(this, R.string.err_could_not_communicate_with_server, Toast.LENGTH_SHORT).show()
            return
        }

        val voucherData = validateResponse.voucherData
        findViewById<AltTextView>(R.id.txtDealTitle).text = voucherData?.dealTitle
        findViewById<AltTextView>(R.id.txtCustomerName).text = voucherData?.recipientName
        // A missing date leaves the view blank. Otherwise its millisecond time is formatted by
        // Functions.getFormattedDate.
        findViewById<AltTextView>(R.id.txtPurchaseDate).text = voucherData?.purchaseDate?.let { Functions.getFormattedDate(it.time) }
        findViewById<AltTextView>(R.id.txtExpirationDate).text = voucherData?.expirationDate?.let { Functions.getFormattedDate(it.time) }
        val status = validateResponse.status
        // A status with no resource id gives null text, which leaves the status view empty.
        val statusText = validateResponse.getShortStatusTextResId(status)?.let { getString(it) }

        findViewById<AltTextView>(R.id.txtVoucherStatus).text = statusText

        // Only VALID keeps the Redeem label. Both branches tint the button green and differ
        // only in the label and the status text colour.
        if (this.validateResponse?.status != ValidateResponse.VALID) {
            // Any status other than VALID, including a null status, lands here. redeemOrGoBack
            // then makes this button call finish.
            findViewById<AltButton>(R.id.btnRedeem).setText(R.string.goBack)
            findViewById<AltButton>(R.id.btnRedeem).setTextColor(ContextCompat.getColor(this, R.color.white))
            ViewCompat.setBackgroundTintList(
                findViewById<AltButton>(R.id.btnRedeem),
                BackgroundTints.forColoredButton(findViewById<AltButton>(R.id.btnRedeem).context, ContextCompat.getColor(this, R.color.green))
            )
            findViewById<AltTextView>(R.id.txtVoucherStatus).setTextColor(ContextCompat.getColor(this, R.color.red))
        } else {
            findViewById<AltButton>(R.id.btnRedeem).setText(R.string.redeem)
            findViewById<AltButton>(R.id.btnRedeem).setTextColor(ContextCompat.getColor(this, R.color.white))
            ViewCompat.setBackgroundTintList(
                findViewById<AltButton>(R.id.btnRedeem),
                BackgroundTints.forColoredButton(findViewById<AltButton>(R.id.btnRedeem).context, ContextCompat.getColor(this, R.color.green))
            )
            findViewById<AltTextView>(R.id.txtVoucherStatus).setTextColor(ContextCompat.getColor(this, R.color.green))
        }
    }

    private fun getDataFromSavedInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            try {
                validateResponse = savedInstanceState.getParcelable(KEY_VOUCHER_RESPONSE)
                voucherNumber = "${savedInstanceState.getString(KEY_VOUCHER_NUMBER)}"
                voucherPIN = "${savedInstanceState.getString(KEY_VOUCHER_PIN)}"
            } catch (e: Exception) {
                // Only the response is cleared, which is enough for populateUi to treat the screen
                // as having no data.
                validateResponse = null
            }
        }
    }

    private fun requestRedeemVoucher(voucherNumber: String, voucherPIN: String) {
        setProgressBarVisibility(View.VISIBLE)
        // The Retrofit interface is fetched from RetrofitBuilder each time a redeem starts.
        requestInterface = RetrofitBuilder.instance

        // The saved login email and password go with each redeem request. If either is null, no
        // call is made.
        val login = app.localData?.loadLoginEmail()
        val pass = app.localData?.loadLoginPassword()
        if (login != null && pass != null) {
            val call = requestInterface?.requestRedeem(
                login,
                pass,
                voucherNumber,
                voucherPIN,
                "7"
            )
            if (null != call) {
                // Redeem stays disabled until the request fails, so taps meanwhile send no second one
                findViewById<AltButton>(R.id.btnRedeem).isEnabled = false
                // Retrofit on Android runs these callbacks on the main thread, so views are
                // updated directly.
                call.enqueue(object : Callback<ValidateResponse> {
                    override fun onResponse(call: Call<ValidateResponse>, response: Response<ValidateResponse>) {
                        // onResponse also receives HTTP errors; handleRedeemResponse tells them
                        // apart by a null body.
                        handleRedeemResponse(response)
                    }

                    // Covers network and conversion failures. The toast is shown at the top and
                    // Redeem is enabled again so the user can retry.
                    override fun onFailure(call: Call<ValidateResponse>, t: Throwable) {
                        val toast = Toast.makeText(this@ActivityVoucherInfo, R.string.err_could_not_communicate_with_server, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.TOP, 0, 0)
                        toast.show()
                        setProgressBarVisibility(View.GONE)
                        findViewById<AltButton>(R.id.btnRedeem).isEnabled = true
                    }
                })
            }
        }
    }

    /**
     * Passes the new redeem response, not the earlier validation, together with the stored number
     * and PIN. finish removes this screen, so Back from ActivityRedeemInfo does not return here.
     */
    private fun showRedeemInfo(response: ValidateResponse?) {
        val intent = Intent(this, ActivityRedeemInfo::class.java)

        intent.putExtra(ActivityVoucherInfo.KEY_VOUCHER_RESPONSE, response)
        intent.putExtra(ActivityVoucherInfo.KEY_VOUCHER_NUMBER, voucherNumber)
        intent.putExtra(ActivityVoucherInfo.KEY_VOUCHER_PIN, voucherPIN)

        startActivity(intent)
        finish()
    }

    /**
     * Taps do nothing until a response with voucher data is loaded.
     */
    private val clRedeem = View.OnClickListener {
        if (null != validateResponse && null!= validateResponse!!.voucherData)
            redeemOrGoBack()
    }

    /**
     * A redeem request is sent only for VALID, and only when both number and PIN are known.
     */
    private fun redeemOrGoBack() {
        // A null status counts as not VALID, so the screen closes.
        if (this.validateResponse?.status != ValidateResponse.VALID)
            finish()
        else if (voucherNumber != null && voucherPIN != null)
            requestRedeemVoucher(voucherNumber!!, voucherPIN!!)
    }
}
