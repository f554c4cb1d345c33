/*
 * Checks that a freshly launched sign-in screen shows the email and password fields and the
 * sign-in button. No service is started, since only the layout is inspected.
 */
package com.dalnedor.merchant

import android.view.View
import com.dalnedor.merchant.ui.ActivityLogin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSignIn() {
        val activity = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        for (id in intArrayOf(R.id.edtLoginEmail, R.id.edtLoginPassword, R.id.btnSignIn)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
    }
}
