/*
 * Main screen after sign-in, holding a navigation drawer, a help icon in the toolbar and a
 * FragmentPageSlidingTabStrip added under its TAG. Voucher validation enters through
 * requestValidateVoucher, which keeps the number and PIN and sends them via Retrofit with the
 * stored login email and password. handleValidateResponse then either shows an error toast, passes
 * a status message to observableResponseReceived, or opens ActivityVoucherInfo. Sign-out runs
 * through FragmentDialogConfirmSignOut, whose buttons come back to onClick.
 */
package com.dalnedor.merchant.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.dalnedor.merchant.R
import com.dalnedor.merchant.model.ValidateResponse
import com.dalnedor.merchant.retrofit.RequestInterface
import com.dalnedor.merchant.retrofit.RetrofitBuilder
import com.dalnedor.merchant.ui.ActivityVoucherInfo.Companion.KEY_VOUCHER_NUMBER
import com.dalnedor.merchant.ui.ActivityVoucherInfo.Companion.KEY_VOUCHER_PIN
import com.dalnedor.merchant.ui.ActivityVoucherInfo.Companion.KEY_VOUCHER_RESPONSE
import com.dalnedor.merchant.util.Functions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own drawer listener, sign-out dialog listener and voucher-validation listener, so
 * fragments and dialogs call back into this activity.
 */
class ActivityHome : ActivityBase(), NavigationView.OnNavigationItemSelectedListener, ListenerDialogConfirmSignOut, ListenerValidateVoucher {

    /**
     * Null until initUI assigns it from the layout.
     */
    override var progressBar : ProgressBar? = null

    private lateinit var requestInterface: RequestInterface
    /**
     * Set at the start of each requestValidateVoucher and read by showVoucherInfo. showVoucherInfo
     * must therefore run only after a request has stored them.
     */
    private lateinit var voucherNumber : String
    private lateinit var voucherPIN : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        initUI()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        val iconHelp = getDrawable(R.drawable.selector_icn_help)?.apply {
            setTint(ContextCompat.getColor(this@ActivityHome, R.color.white))
        }

        // The item has a null title and shows only the tinted help icon, always as an action.
        menu?.add(null)?.setIcon(iconHelp)?.setOnMenuItemClickListener(clHelp)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_scan -> {
                // Switches the existing tab fragment, found by the tag used in initUI, to the scan
                // tab. If no fragment has that tag, nothing happens.
                supportFragmentManager.findFragmentByTag(FragmentPageSlidingTabStrip.TAG)
                    ?.also {
                        (it as FragmentPageSlidingTabStrip)
                            .setCurrentPage(FragmentPageSlidingTabStrip.TAB_SCAN_ORDER)
                    }
            }
            R.id.nav_about -> {
                startActivityAbout()
            }
            R.id.nav_feedback -> {
                sendFeedback()
            }
            R.id.nav_help -> {
                startActivityHelpApp()
            }
            R.id.nav_logout -> {
                confirmSignOut()
            }
        }
        // Runs after every selection, including ids not matched above, so the drawer always
        // closes.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        return true
    }

    /**
     * Negative dismisses the dialog and positive signs out. Any other button value is ignored.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                dialog?.dismiss()
            }
            DialogInterface.BUTTON_POSITIVE -> {
                signOut()
            }
        }
    }

    override fun requestValidateVoucher(voucherNumber : String, voucherPIN: String) {
        this.voucherNumber = voucherNumber
        this.voucherPIN = voucherPIN

        setProgressBarVisibility(View.VISIBLE)

        requestInterface = RetrofitBuilder.instance

        // Passed unchanged as the last argument of requestValidate.
        val client = "7"
        val email = app.localData?.loadLoginEmail()
        val password = app.localData?.loadLoginPassword()

        // If either stored credential is missing, no request is sent.
        if (email != null && password != null) {
            requestInterface
                .requestValidate(email, password, voucherNumber, voucherPIN, client)
                .enqueue(object : Callback<ValidateResponse> {
                    // Retrofit on Android delivers callbacks on the main thread, so the handler
                    // can touch views and show toasts directly.
                    override fun onResponse(call: Call<ValidateResponse>, response: Response<ValidateResponse>) {
                        handleValidateResponse(response)
                    }

                    // A transport failure gives a top-positioned error toast and hides the
                    // progress bar.
                    override fun onFailure(call: Call<ValidateResponse>, t: Throwable) {
                        Toast.makeText(
                            this@ActivityHome, R.string.err_could_not_communicate_with_server, Toast.LENGTH_LONG).apply {
                            setGravity(Gravity.TOP, 0, 0)
                        }.show()
                        setProgressBarVisibility(View.GONE)
                    }
                })
        }
    }

    private fun initUI() {
        displayToolbar()
        toolbar.setNavigationIcon(R.drawable.ic_menu)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // Both description string ids are 0. syncState makes the toolbar icon match the drawer's
        // current open or closed state.
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), toolbar, 0, 0)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.design_navigation_view).setNavigationItemSelectedListener(this)

        // The header shows the merchant's first and last name separated by one space.
        findViewById<NavigationView>(R.id.design_navigation_view).getHeaderView(0).findViewById<TextView>(R.id.tv_header_user).text = StringBuilder()
            .append(app.localData?.loadMerchantData()?.firstName)
            .append(' ')
            .append(app.localData?.loadMerchantData()?.lastName)
            .toString()

        // The TAG registered here is what onNavigationItemSelected uses to find this fragment
        // again.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragment_container, FragmentPageSlidingTabStrip.newInstance(), FragmentPageSlidingTabStrip.TAG)
            .commit()
    }

    private fun startActivityAbout() {
        startActivity(Intent(this, ActivityAbout::class.java))
    }

    private fun startActivityLogin() {
        startActivity(Intent(this, ActivityLogin::class.java))
        // Finishing removes the home screen, so Back from login does not return to it.
        finish()
    }

    private fun signOut() {
        // Sign-out first saves the login data with isLoggedIn false. Cached merchant data is
        // cleared and login opened only when that save reports success.
        val loginData = app.localData?.loadLoginData()
        loginData?.isLoggedIn = false
        if (app.localData?.saveLoginData(loginData)!!) {
            app.localData?.clearCachedMerchantData()
            startActivityLogin()
        }
    }

    private fun confirmSignOut() {
        FragmentDialogConfirmSignOut().show(supportFragmentManager, FragmentDialogConfirmSignOut.FRAGMENT_TAG)
    }

    private fun sendFeedback() {
        if (!Functions.sendFeedback(this@ActivityHome, "United States")) {
            Toast.makeText(this, R.string.err_email_not_configured, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Three outcomes. With no body, a toast is shown. With a body but no voucherData, the status
     * text goes to observableResponseReceived. Otherwise the voucher screen opens. For example, a
     * body with a status and no voucherData passes getString(getStatusTextResId(status)). If the
     * status is null, responseReceived gets null.
     */
    private fun handleValidateResponse(response: Response<ValidateResponse>?) {
        if (response?.body() == null) {
            Toast.makeText(this, R.string.err_could_not_communicate_with_server, Toast.LENGTH_LONG).show()
            setProgressBarVisibility(View.GONE)
            return
        }

        if (response.body()?.voucherData == null) {
            observableResponseReceived.responseReceived(response.body()?.status?.let {
                response.body()?.getStatusTextResId(it)?.let { resId ->
                    getString(resId)
                }
            })
            setProgressBarVisibility(View.GONE)
            return
        }

        setProgressBarVisibility(View.GONE)
        showVoucherInfo(response.body())
    }

    /**
     * Carries the whole response plus the number and PIN from the most recent
     * requestValidateVoucher call.
     */
    private fun showVoucherInfo(response: ValidateResponse?) {
        val intent = Intent(this@ActivityHome, ActivityVoucherInfo::class.java)
        intent.putExtra(KEY_VOUCHER_RESPONSE, response)
        intent.putExtra(KEY_VOUCHER_NUMBER, voucherNumber)
        intent.putExtra(KEY_VOUCHER_PIN, voucherPIN)
        startActivity(intent)
    }

}
