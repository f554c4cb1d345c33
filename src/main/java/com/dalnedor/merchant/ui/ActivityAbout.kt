/*
 * Shows the about layout with the toolbar and an up arrow that finishes the screen.
 */
package com.dalnedor.merchant.ui

import android.os.Bundle
import android.view.MenuItem
import com.dalnedor.merchant.R

class ActivityAbout : ActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        displayToolbar()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Consumes every item, home or not, so none falls through to the base class.
        return true
    }
}
