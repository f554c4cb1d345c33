/*
 * Tests the signed-in home screen: the drawer header, the two tabs kept in step with the drawer,
 * and the about, help and feedback entries. It also covers the sign-out confirmation. Drawer
 * entries are fired through the navigation menu, and the main looper is idled so posted work runs
 * before the assertions.
 */
package com.dalnedor.merchant

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.dalnedor.merchant.TestService.app
import com.dalnedor.merchant.TestService.nextStarted
import com.dalnedor.merchant.TestService.signedInHome
import com.dalnedor.merchant.ui.ActivityAbout
import com.dalnedor.merchant.ui.ActivityHelpApp
import com.dalnedor.merchant.ui.ActivityHome
import com.dalnedor.merchant.ui.ActivityLogin
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Fires the drawer entry as if tapped, then drains the main looper. Anything the handler posts
     * has then run before the caller asserts.
     */
    private fun drawerItem(home: ActivityHome, id: Int) {
        home.findViewById<NavigationView>(R.id.design_navigation_view).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens the sign-out confirmation through the drawer and presses one of its buttons. Returns
     * the dialog so the caller can check that it closed.
     */
    private fun signOutDialogButton(home: ActivityHome, button: Int): AlertDialog {
        drawerItem(home, R.id.nav_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun homeShowsTheMerchantTabsAndDrawerScreens() {
        val home = signedInHome().get()
        val header = home.findViewById<NavigationView>(R.id.design_navigation_view).getHeaderView(0)
        assertEquals("Anna Baker", header.findViewById<TextView>(R.id.tv_header_user).text.toString())

        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        val pager = home.findViewById<ViewPager>(R.id.pager)
        assertEquals(listOf("Scan", "Type"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Selecting the second tab must move the pager, and the scan drawer entry must bring it
        // back to the first page.
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
        drawerItem(home, R.id.nav_scan)
        assertEquals(0, pager.currentItem)

        drawerItem(home, R.id.nav_about)
        val about = Robolectric.buildActivity(ActivityAbout::class.java, nextStarted(home, ActivityAbout::class.java)).setup().get()
        // Pressing the up arrow sends android.R.id.home, which ActivityAbout answers by finishing.
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)

        drawerItem(home, R.id.nav_help)
        nextStarted(home, ActivityHelpApp::class.java)
        val menu = home.findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder
        // The toolbar's only untitled visible item is treated as the help action. It must open the
        // same screen as the drawer's help entry.
        menu.performItemAction(menu.visibleItems.single { it.title == null }, 0)
        nextStarted(home, ActivityHelpApp::class.java)

        drawerItem(home, R.id.nav_feedback)
        // No mail app is installed here, so feedback must toast that email is not set up.
        assertEquals(home.getString(R.string.err_email_not_configured), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signOutAsksThenClearsTheSessionAndReturnsToSignIn() {
        val home = signedInHome().get()
        val cancelled = signOutDialogButton(home, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(cancelled.isShowing)
        // Cancelling must leave the session stored.
        assertTrue(app.localData!!.isUserLoggedIn())

        signOutDialogButton(home, DialogInterface.BUTTON_POSITIVE)
        // Confirming must open sign-in, finish home and clear the password and merchant name. The
        // email stays saved for the next sign-in.
        nextStarted(home, ActivityLogin::class.java)
        assertTrue(home.isFinishing)
        assertFalse(app.localData!!.isUserLoggedIn())
        assertEquals("", app.localData!!.loadLoginPassword())
        assertEquals(TestService.EMAIL, app.localData!!.loadLoginEmail())
        assertEquals("", app.localData!!.loadMerchantData()!!.firstName)
    }
}
