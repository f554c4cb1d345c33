/*
 * Runs the sign-in screen: when local data reports a cached login it jumps straight to the home
 * screen, otherwise it shows the email and password saved from the last successful sign-in.
 * Tapping sign in first requires camera permission, then checks that both fields are filled, shows
 * the progress bar and sends an asynchronous login request. The reply goes to handleLoginResponse,
 * which either stores the credentials and merchant data and opens home, or shows a top toast and
 * hides the progress bar. A layout listener separately detects the soft keyboard and scrolls the
 * login details into view.
 */
package com.dalnedor.merchant.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast
import com.dalnedor.merchant.R
import com.dalnedor.merchant.model.LoginResponse
import com.dalnedor.merchant.model.MerchantData
import com.dalnedor.merchant.retrofit.RequestInterface
import com.dalnedor.merchant.retrofit.RetrofitBuilder
import com.dalnedor.merchant.ui.custom.AltButton
import com.dalnedor.merchant.ui.custom.AltEditText
import com.dalnedor.merchant.ui.custom.AltTextView
import com.dalnedor.merchant.util.Functions
import com.dalnedor.merchant.util.PermissionControl
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityLogin : ActivityBase() {

    override var progressBar: ProgressBar? = null
    /**
     * Set when the keyboard is first seen and cleared once it is gone, so the scroll runs once per
     * appearance and not on every layout pass.
     */
    private var isKeyboardVisible: Boolean = false
    /**
     * Reassigned from RetrofitBuilder.instance on every sign-in attempt.
     */
    private lateinit var requestInterface: RequestInterface

    /**
     * Without camera permission this only asks for it; onRequestPermissionsResult replays this
     * click once the permission is granted.
     */
    private val clSignIn = View.OnClickListener {
        if (!PermissionControl.checkCameraPermission(this)) {
            PermissionControl.requestCameraPermission(this)
        } else {
            requestLogin()
        }
    }

    private val clNeedHelp = View.OnClickListener {
        startActivityHelpAccount()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        toastGravity = Gravity.TOP
        // A cached login starts home and finishes this activity, so the action bar is hidden only
        // when the form stays on screen.
        if (!startHomeScreenIfCachedLogin()) {
            supportActionBar?.hide()
        }
        initUI()
        populateUI()
    }

    /**
     * Only REQUEST_CAMERA_PERMISSION is handled. When permission is granted, the sign-in click is replayed so
     * the user doesn't have to tap again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PermissionControl.REQUEST_CAMERA_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findViewById<AltButton>(R.id.btnSignIn).callOnClick()
                } else {
                    Toast.makeText(this, R.string.err_no_camera_permission, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * SUCCESS is the only success. A null response, or a null body such as on an HTTP error, is
     * treated like a network failure.
     */
    private fun handleLoginResponse(response: Response<LoginResponse>?) {
        response?.takeIf { it.body() != null }?.let {
            if (response.body()?.status != LoginResponse.SUCCESS) {
                // The status is mapped to a string resource for the toast, and the progress bar is
                // hidden so the form can be used again.
                val toast = Toast.makeText(this, response.body()?.getStatusTextResource(response.body()?.status)?.let { getString(it) }, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.TOP, 0, 0)
                toast.show()
                setProgressBarVisibility(View.GONE)
            } else {
                // Caching reads the email and password edit texts, so it runs before the activity
                // is left.
                cacheUserData(response.body()?.merchantData)
                startActivityHome()
            }
        } ?: run {
            val toast: Toast = Toast.makeText(this, R.string.err_could_not_communicate_with_server, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.show()
            setProgressBarVisibility(View.GONE)
        }
    }

    private fun initUI() {
        findViewById<AltButton>(R.id.btnSignIn).setOnClickListener(clSignIn)
        findViewById<AltTextView>(R.id.txtNeedHelp).setOnClickListener(clNeedHelp)
        progressBar = findViewById(R.id.progressBar)

        val rlLogin = findViewById<RelativeLayout>(R.id.rlLogin)
        // Detect the soft keyboard by how much of the root view is hidden, and scroll the login details into view
        rlLogin.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            rlLogin.getWindowVisibleDisplayFrame(rect)
            val screenHeight: Int = rlLogin.rootView.height
            // Example: root height 2000 with a visible frame from 0 to 1200 gives 800, which
            // counts as a keyboard; a frame from 60 to 2000 gives 60, which does not.
            val keypadHeight: Int = screenHeight - (rect.bottom - rect.top)
            if (!isKeyboardVisible && keypadHeight > 150) {
                isKeyboardVisible = true
                // fullScroll can move focus to a view further down, so the field focused
                // beforehand is given focus again.
                val focusedView: View? = this.currentFocus
                findViewById<ScrollView>(R.id.svLoginDetails)?.fullScroll(ScrollView.FOCUS_DOWN)
                focusedView?.requestFocus()
            }
            // A value of exactly 150 changes neither state.
            if (isKeyboardVisible && keypadHeight < 150) {
                isKeyboardVisible = false
            }
        }
    }


    private fun populateUI() {
        // Fills the fields with the credentials that cacheUserData saved on the last successful
        // login.
        findViewById<AltEditText>(R.id.edtLoginEmail).setText(app.localData?.loadLoginEmail())
        findViewById<AltEditText>(R.id.edtLoginPassword).setText(app.localData?.loadLoginPassword())
    }

    private fun isInputValid(): Boolean {
        if (TextUtils.isEmpty(findViewById<AltEditText>(R.id.edtLoginEmail).text.toString()) || TextUtils.isEmpty(findViewById<AltEditText>(R.id.edtLoginPassword).text.toString())) {
            val toast = Toast.makeText(this, R.string.err_provide_username_and_password, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.show()
            return false
        }
        return true
    }

    private fun requestLogin() {
        // isInputValid shows its own toast, so nothing else happens here.
        if (!isInputValid())
            return

        // The progress bar shown here is hidden again on every failure path; on success the
        // activity is left instead.
        setProgressBarVisibility(View.VISIBLE)
        Functions.hideSoftKeyboard(this)

        requestInterface = RetrofitBuilder.instance
        // Both fields are read when the request is made, and the call is queued so the UI thread
        // is not blocked.
        requestInterface.requestLogin(findViewById<AltEditText>(R.id.edtLoginEmail).text.toString(), findViewById<AltEditText>(R.id.edtLoginPassword).text.toString(), "7").enqueue(object : Callback<LoginResponse> {

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                handleLoginResponse(response)
            }

            // Transport failures, such as no connection, get the same message as a response
            // without a body.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                val toast = Toast.makeText(this@ActivityLogin, R.string.err_could_not_communicate_with_server, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.TOP, 0, 0)
                toast.show()
                setProgressBarVisibility(View.GONE)
            }
        })

    }


    private fun cacheUserData(merchantData: MerchantData?) {
        app.localData?.saveLoginData(findViewById<AltEditText>(R.id.edtLoginEmail).text.toString(), findViewById<AltEditText>(R.id.edtLoginPassword).text.toString(), true)
        // merchantData may be null, in which case null names and ids are passed on.
        app.localData?.saveMerchantData(merchantData?.firstName, merchantData?.lastName, merchantData?.getJoinedMerchantIds())
    }

    private fun startHomeScreenIfCachedLogin(): Boolean {
        // When this is true, onCreate does not hide the action bar for the login form.
        val cachedLogin: Boolean = app.localData?.isUserLoggedIn()!!
        if (cachedLogin) {
            startActivityHome()
            finish()
            return true
        }
        return false
    }

    private fun startActivityHome() {
        startActivity(Intent(this, ActivityHome::class.java))
        // Finishing means back from home does not return to the login form.
        finish()
    }

    private fun startActivityHelpAccount() {
        startActivity(Intent(this, ActivityHelpAccount::class.java))
    }
}
