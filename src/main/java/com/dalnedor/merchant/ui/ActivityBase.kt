/*
 * Supplies shared behaviour for the app's activities: the status bar colour, a toolbar, a loading
 * indicator and a help menu listener. The loading indicator has two forms. One is a progress bar
 * that subclasses can supply by overriding progressBar. The other is a spinner menu item added in
 * onCreateOptionsMenu. setProgressBarVisibility drives both and skips whichever is still null, so
 * calls made before the options menu exists affect only the progress bar. Subclasses must call
 * displayToolbar after setContentView before using toolbar, because it is lateinit.
 */
package com.dalnedor.merchant.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.dalnedor.merchant.R
import com.dalnedor.merchant.app.App
import com.dalnedor.merchant.util.ObservableResponseReceived

/**
 * Base Activity which provides common features to be used across the whole application
 */
abstract class ActivityBase : AppCompatActivity() {

    val observableResponseReceived = ObservableResponseReceived()

    /**
     * Null until onCreateOptionsMenu adds the spinner item, and it stays null if that method
     * receives a null menu.
     */
    private var loadingItem: MenuItem? = null
    protected open var progressBar: ProgressBar? = null

    protected lateinit var toolbar: Toolbar
    var toastGravity = Gravity.BOTTOM


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.design_default_color_primary)
        // Only an overriding progressBar can be hidden here, because loadingItem is not created
        // until the options menu is built.
        setProgressBarVisibility(View.GONE)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        this.addLoadingSpinnerToMenu(menu)

        // Hides the freshly added spinner, so it appears only after an explicit call with
        // View.VISIBLE.
        this.setProgressBarVisibility(View.GONE)

        return true
    }

    /**
     * Display the application's toolbar.
     */
    fun displayToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    /**
     * Set the visibility of the progress bar
     *
     * @param visibility
     */
    fun setProgressBarVisibility(visibility: Int) {
        if (this.progressBar != null) {
            this.progressBar!!.visibility = visibility
        }

        // Only VISIBLE and GONE change the menu item. INVISIBLE hides the progress bar but leaves
        // the spinner as it was.
        when (visibility) {
            View.VISIBLE -> if (this.loadingItem != null) {
                this.loadingItem!!.isVisible = true
            }
            View.GONE -> if (this.loadingItem != null) {
                this.loadingItem!!.isVisible = false
            }
        }
    }

    /**
     * Add the loading spinner to the action bar.
     */
    private fun addLoadingSpinnerToMenu(menu: Menu?) {
        // The item uses Menu.NONE for group, id and order, so it cannot be found by id later; the
        // reference kept here is the only handle to it.
        this.loadingItem = menu?.add(Menu.NONE, Menu.NONE, Menu.NONE, "Loading")
        // The action view from the loading layout is shown in the action bar in place of the
        // "Loading" title.
        this.loadingItem?.setActionView(R.layout.loading)
        this.loadingItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /**
     * The "Help App" menu item click listener
     */
    protected var clHelp: MenuItem.OnMenuItemClickListener = MenuItem.OnMenuItemClickListener {
        // If this activity's layout has a navigation drawer and it is open, it is closed before
        // the help screen starts.
        if (findViewById<DrawerLayout>(R.id.drawer_layout) != null) {
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(findViewById<NavigationView>(R.id.design_navigation_view))) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(findViewById<NavigationView>(R.id.design_navigation_view))
            }
        }
        startActivityHelpApp()
        // Returning true marks the click as handled.
        true
    }

    /**
     * Start the help app activity
     */
    protected fun startActivityHelpApp() {
        val intent = Intent(this, ActivityHelpApp::class.java)
        startActivity(intent)
    }

    /**
     * Casts the Application to App, which throws ClassCastException if the running application
     * object is not an App.
     */
    val app: App
        get() = this.application as App

}
