package com.dalnedor.merchant

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.dalnedor.merchant.TestService.app
import com.dalnedor.merchant.TestService.nextStarted
import com.dalnedor.merchant.TestService.signedInHome
import com.dalnedor.merchant.ui.ActivityHome
import com.dalnedor.merchant.ui.ActivityLogin
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun drawerItem(home: ActivityHome, id: Int) {
        home.findViewById<NavigationView>(R.id.design_navigation_view).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun signOutDialogButton(home: ActivityHome, button: Int): AlertDialog {
        drawerItem(home, R.id.nav_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun signOutAsksThenClearsTheSessionAndReturnsToSignIn() {
        val home = signedInHome().get()
        val cancelled = signOutDialogButton(home, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(cancelled.isShowing)
        assertTrue(app.localData!!.isUserLoggedIn())

        signOutDialogButton(home, DialogInterface.BUTTON_POSITIVE)
        nextStarted(home, ActivityLogin::class.java)
        assertTrue(home.isFinishing)
        assertFalse(app.localData!!.isUserLoggedIn())
        assertEquals("", app.localData!!.loadLoginPassword())
        assertEquals(TestService.EMAIL, app.localData!!.loadLoginEmail())
        assertEquals("", app.localData!!.loadMerchantData()!!.firstName)
    }
}
