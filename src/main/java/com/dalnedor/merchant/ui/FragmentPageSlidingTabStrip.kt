/*
 * Hosts a two-page ViewPager, Scan then Type, with a TabLayout bound to it. The pager and tabs are
 * built fresh in onViewCreated. Selecting a tab moves the pager and hides the soft keyboard, and
 * setCurrentPage moves the pager from code with animation. onCreate retains the instance and
 * records the scan page as selected in App.
 */
package com.dalnedor.merchant.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.dalnedor.merchant.R
import com.dalnedor.merchant.adapters.TabAdapter
import com.dalnedor.merchant.app.App
import com.dalnedor.merchant.util.Functions

class FragmentPageSlidingTabStrip : Fragment() {

    companion object {
        const val TAB_SCAN_ORDER = 0
        val TAG: String = FragmentPageSlidingTabStrip::class.java.simpleName

        internal fun newInstance(): FragmentPageSlidingTabStrip {
            return FragmentPageSlidingTabStrip()
        }
    }

    /**
     * Null while the fragment is not attached; otherwise the host's application is cast to App.
     */
    private val app: App?
        get() =
            if (isAdded)
                activity?.application as App
            else
                null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so onCreate and the page reset after it run
        // only once, while the view is rebuilt each time.
        retainInstance = true
        app?.selectedPage = TAB_SCAN_ORDER
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the visible page reaches RESUMED. The child manager ties the page fragments to this
        // fragment.
        val tabAdapter = TabAdapter(childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        // The order of adding sets the positions: Scan is 0, which equals TAB_SCAN_ORDER, and Type
        // is 1.
        tabAdapter.addFragment(FragmentScan(), "Scan")
        tabAdapter.addFragment(FragmentType(), "Type")

        requireView().findViewById<ViewPager>(R.id.pager).adapter = tabAdapter

        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val pager = requireView().findViewById<ViewPager>(R.id.pager)
                pager?.setCurrentItem(tab.position)

                // Hides the keyboard on every tab change, so one left open on a page does not stay
                // up after switching.
                Functions.hideSoftKeyboard(requireActivity())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // setupWithViewPager builds the tabs from the adapter's titles and keeps tabs and pager in
        // step.
        requireView().findViewById<TabLayout>(R.id.tabs)
                .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager))
    }

    /**
     * Throws through requireView if the view does not exist yet. The page index follows the
     * adapter order.
     */
    internal fun setCurrentPage(page: Int): Unit? {
        val pager = requireView().findViewById<ViewPager>(R.id.pager)
        return pager?.setCurrentItem(page, true)
    }
}
