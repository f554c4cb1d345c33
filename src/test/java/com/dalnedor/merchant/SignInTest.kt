/*
 * Tests sign-in against the in-process service. Success saves the merchant and opens home, and
 * cached credentials skip the form. The camera permission is requested before going on, and empty,
 * wrong, unreachable or not-found attempts toast and stay on sign-in. Answers arrive on the main
 * looper, so toastSoon and nextStarted poll it.
 */
package com.dalnedor.merchant

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.View
import com.dalnedor.merchant.TestService.EMAIL
import com.dalnedor.merchant.TestService.PASSWORD
import com.dalnedor.merchant.TestService.app
import com.dalnedor.merchant.TestService.nextStarted
import com.dalnedor.merchant.TestService.toastSoon
import com.dalnedor.merchant.ui.ActivityHome
import com.dalnedor.merchant.ui.ActivityLogin
import com.dalnedor.merchant.ui.custom.AltEditText
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun startService() = TestService.restart()

    @After
    fun stopService() = TestService.stop()

    /**
     * Fills both fields and taps sign-in on a freshly set-up screen. The answer may come later, so
     * callers wait with the TestService helpers.
     */
    private fun signIn(email: String, password: String): ActivityLogin {
        val activity = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        activity.findViewById<AltEditText>(R.id.edtLoginEmail).setText(email)
        activity.findViewById<AltEditText>(R.id.edtLoginPassword).setText(password)
        activity.findViewById<View>(R.id.btnSignIn).performClick()
        return activity
    }

    @Test
    fun signInSavesMerchantAndOpensHome() {
        // Granting the camera first lets sign-in go on without the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val httpLog = ByteArrayOutputStream()
        val httpLogHandler = StreamHandler(httpLog, SimpleFormatter())
        // Captures OkHttp's java.util.logging output to show the request went to Login without the
        // password appearing in the log.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(httpLogHandler)
        val activity = signIn(EMAIL, PASSWORD)

        nextStarted(activity, ActivityHome::class.java)
        httpLogHandler.flush()
        assertTrue(httpLog.toString().contains("/Login"))
        assertFalse(httpLog.toString().contains(PASSWORD))
        // The app must have backup disabled.
        assertEquals(0, app.applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP)
        assertTrue(activity.isFinishing)
        assertTrue(app.localData!!.isUserLoggedIn())
        assertEquals(PASSWORD, app.localData!!.loadLoginPassword())
        val merchant = app.localData!!.loadMerchantData()!!
        // The names and ids come from the service's answer for this merchant, with the ids joined
        // by semicolons.
        assertEquals("Anna Baker 101;102", "${merchant.firstName} ${merchant.lastName} ${merchant.getJoinedMerchantIds()}")
    }

    @Test
    fun cachedSignInGoesStraightHome() {
        // Saved credentials with the flag set make sign-in open home without any input.
        app.localData!!.saveLoginData(EMAIL, PASSWORD, true)
        val activity = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()

        nextStarted(activity, ActivityHome::class.java)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInAsksForTheCameraAndReplaysTheClickOnlyWhenGranted() {
        val activity = signIn(EMAIL, PASSWORD)
        // Without the camera grant, sign-in asks with PermissionControl's request code 1 and does
        // not go on.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        // Consumes the permission screen's intent, so the later nextStarted sees only the home
        // intent.
        shadowOf(activity).nextStartedActivity // the host's permission screen

        // A denial must toast and stay on sign-in.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.err_no_camera_permission), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Once the permission is granted, the result replays the sign-in click, which then reaches
        // home.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        nextStarted(activity, ActivityHome::class.java)
    }

    @Test
    fun failedSignInsToastWhyAndStayOnSignIn() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        // An empty password is refused before any request is made, and the progress bar stays
        // hidden.
        var activity = signIn(EMAIL, "")
        assertEquals(activity.getString(R.string.err_provide_username_and_password), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        ShadowToast.reset()
        activity = signIn(EMAIL, "wrong")
        assertEquals(activity.getString(R.string.loginResultFailed), toastSoon())

        ShadowToast.reset()
        // With the service stopped the connection fails, which must give the communication-error
        // toast.
        TestService.stop()
        activity = signIn(EMAIL, PASSWORD)
        assertEquals(activity.getString(R.string.err_could_not_communicate_with_server), toastSoon())

        ShadowToast.reset()
        // A server with no pages on the same port answers 404, which must give the same toast as a
        // failed connection.
        TestService.answerNotFound()
        activity = signIn(EMAIL, PASSWORD)
        assertEquals(activity.getString(R.string.err_could_not_communicate_with_server), toastSoon())

        // No failed attempt may open home or store a session.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(app.localData!!.isUserLoggedIn())
    }
}
