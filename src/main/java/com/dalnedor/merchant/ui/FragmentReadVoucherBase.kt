/*
 * Shared base for fragments that read a voucher string, check its format and show errors in an
 * error banner. Subclasses supply the banner views by overriding the open view properties.
 * validateVoucher splits the input at the separator, checks the number, the PIN and then the whole
 * string, and only then passes it to the host activity when that activity is a
 * ListenerValidateVoucher. The fragment observes the activity's observableResponseReceived from
 * attach to detach, and each update hides the progress bar and shows a String payload as an error.
 */
package com.dalnedor.merchant.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnedor.merchant.R
import com.dalnedor.merchant.app.App
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.regex.Pattern

abstract class FragmentReadVoucherBase : Fragment(), Observer {
    protected open val rlErrorMsg: RelativeLayout? = null
    protected open val imgCloseErrorMsg: ImageView? = null
    protected open val txtErrorMsg: TextView? = null
    protected open val viewCloseErrorMsg: View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity is ActivityBase) {
            (activity as ActivityBase).observableResponseReceived.addObserver(this)
        }
    }

    override fun onDetach() {
        if (activity is ActivityBase) {
            (activity as ActivityBase).observableResponseReceived.deleteObserver(this)
        }
        super.onDetach()
    }

    /**
     * Null while the fragment is not added, so callers can treat null as "no host yet".
     */
    protected val app: App?
        get() = if (isAdded) activity?.application as App else null
    /**
     * Lets subclasses stop reading new input while an error is on screen.
     */
    protected val isVoucherErrorShown: Boolean
        get() = rlErrorMsg != null && rlErrorMsg?.visibility == View.VISIBLE

    /**
     * Hides the banner, which also ends the pause that isVoucherErrorShown puts on input.
     */
    var clCloseError = View.OnClickListener {
        if (rlErrorMsg == null) return@OnClickListener
        rlErrorMsg?.visibility = View.GONE
    }

    override fun update(observable: Observable, data: Any?) {
        // Updates can still arrive after the fragment is detached from its UI; ignore them there.
        if (isDetached) return
        setProgressBarVisibility(View.GONE)
        if (data is String) {
            showVoucherError(data)
        }
    }

    /**
     * Example: "1234-5678-9012/3456" gives number "1234-5678-9012" and PIN "3456" and passes all
     * three patterns. Returns true for a well-formed string even when no request is sent.
     */
    protected fun validateVoucher(voucherString: String): Boolean {
        val regNumPin = Pattern.compile(VOUCHER_NUMBER_AND_PIN_REG_EX)
        val regNum = Pattern.compile(VOUCHER_NUMBER_REG_EX)
        val regPin = Pattern.compile(VOUCHER_PIN_REG_EX)
        val voucherNumber: String
        val voucherPin: String
        try {
            // With no separator, indexOf gives -1 and substring(0, -1) throws, which shows the
            // invalid barcode error.
            voucherNumber = voucherString.substring(0, voucherString.indexOf(VOUCHER_NUMBER_PIN_SEPARATOR))
            voucherPin = voucherString.substring(voucherString.indexOf(VOUCHER_NUMBER_PIN_SEPARATOR)
                    + 1, voucherString.length)
        } catch (e: Exception) {
            showVoucherError(activity?.getString(R.string.err_invalid_barcode))
            return false
        }
        val matcherNum = regNum.matcher(voucherNumber)
        if (!matcherNum.matches()) {
            showVoucherError(activity?.getString(R.string.err_voucher_code_12_digits))
            return false
        }
        // Only the first separator splits, so "1234-5678-9012/34/56" yields PIN "34/56" and fails
        // here.
        val matcherPin = regPin.matcher(voucherPin)
        if (!matcherPin.matches()) {
            showVoucherError(activity?.getString(R.string.err_voucher_pin_4_digits))
            return false
        }
        val matcherNumPin = regNumPin.matcher(voucherString)
        if (!matcherNumPin.matches()) {
            showVoucherError(activity?.getString(R.string.err_invalid_barcode))
            return false
        }
        // A well-formed voucher still counts as valid when the host cannot send the request; no
        // progress bar is shown in that case.
        if (!isAdded || activity == null || activity !is ListenerValidateVoucher) {
            return true
        }
        hideVoucherError()
        setProgressBarVisibility(View.VISIBLE)
        val validateListener = activity as ListenerValidateVoucher?
        validateListener?.requestValidateVoucher(voucherNumber, voucherPin)
        return true
    }

    private fun setProgressBarVisibility(visibility: Int)
    {
        (activity as ActivityHome).setProgressBarVisibility(visibility)
    }

    private fun showVoucherError(errorMsg: String?)
    {
        if (txtErrorMsg != null)
        {
            // Error text is shown in upper case, following the device locale.
            val voucherErrorMsg = errorMsg?.uppercase(Locale.getDefault())
            txtErrorMsg!!.text = voucherErrorMsg
        }
        rlErrorMsg?.visibility = View.VISIBLE
    }

    private fun hideVoucherError()
    {
        rlErrorMsg?.visibility = View.GONE
    }

    companion object {
        const val VOUCHER_NUMBER_PIN_SEPARATOR = "/"
        protected const val VOUCHER_NUMBER_AND_PIN_REG_EX =
            "(\\d{4})-(\\d{4})-(\\d{4})/(\\d{4})"
        protected const val VOUCHER_NUMBER_REG_EX = "(\\d{4})-(\\d{4})-(\\d{4})"
        protected const val VOUCHER_PIN_REG_EX = "(\\d{4})"
    }
}
