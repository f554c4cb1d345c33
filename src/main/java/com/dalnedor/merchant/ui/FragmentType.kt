/*
 * Lets the user type a voucher number and PIN, then passes them, joined by a slash, to the
 * inherited validateVoucher. Both values are read from the saved state bundle, or from the
 * fragment arguments when there is none, and are written into the edit fields once the view
 * exists. A text watcher inserts dashes into the number as it is typed. When update is called as
 * an observer, both fields are cleared unless a voucher error is showing.
 */
package com.dalnedor.merchant.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dalnedor.merchant.R
import com.dalnedor.merchant.ui.custom.AltButton
import com.dalnedor.merchant.ui.custom.AltEditText
import java.util.Observable

class FragmentType : FragmentReadVoucherBase() {
    private var voucherNumber: String? = null
    private var voucherPIN: String? = null

    /**
     * Created once, so initUI attaches the same listener instance each time the view is rebuilt.
     */
    private val clFindVoucher = View.OnClickListener { findVoucher() }

    /**
     * Error-message views that the base class works with; they stay null until initUI looks them
     * up in this layout.
     */
    override var rlErrorMsg: RelativeLayout? = null
    override var imgCloseErrorMsg: ImageView? = null
    override var txtErrorMsg: TextView? = null
    override var viewCloseErrorMsg: View? = null

    companion object {
        private const val KEY_VOUCHER_NUMBER = "VOUCHER_NUMBER"
        private const val KEY_VOUCHER_PIN = "VOUCHER_PIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getDataFromSavedInstanceState(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_type, container, false)

        // Repeats the read from onCreate; the bundle choice is the same, so the fields end up with
        // the same values.
        getDataFromSavedInstanceState(savedInstanceState)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initUI and populateUI reach the layout through view, which is set only after
        // onCreateView has returned, so they run here.
        initUI(view)

        populateUI()
    }

    override fun update(observable: Observable, data: Any?) {
        super.update(observable, data)

        // On error the typed number and PIN are left in place; otherwise both fields and their
        // stored copies are reset to empty.
        if (!isVoucherErrorShown) {
            voucherNumber = ""
            view!!.findViewById<AltEditText>(R.id.edtVoucherNumber).setText(voucherNumber)

            voucherPIN = ""
            view!!.findViewById<AltEditText>(R.id.edtVoucherPIN).setText(voucherPIN)
        }
    }

    private fun getDataFromSavedInstanceState(savedInstanceState: Bundle?) {
        // Saved state takes priority over arguments; a missing key makes getString return null,
        // which populateUI then skips.
        val bundle = if (savedInstanceState == null)
            arguments
        else
            savedInstanceState

        if (bundle != null) {
            try {
                voucherNumber = bundle.getString(KEY_VOUCHER_NUMBER)
                voucherPIN = bundle.getString(KEY_VOUCHER_PIN)
            } catch (ignored: Exception) {
            }
        }
    }

    private fun initUI(rootView: View) {
        rlErrorMsg = rootView.findViewById(R.id.rlErrorMsgType)
        imgCloseErrorMsg = rootView.findViewById(R.id.imgCloseErrorMsgType)
        txtErrorMsg = rootView.findViewById(R.id.txtErrorMsgType)
        viewCloseErrorMsg = rootView.findViewById(R.id.viewCloseErrorMsgType)

        val edtVoucherNumber = view!!.findViewById<AltEditText>(R.id.edtVoucherNumber)
        edtVoucherNumber.addTextChangedListener(VoucherNumberTextWatcher())

        view!!.findViewById<AltButton>(R.id.btnFindVoucher)
            .setOnClickListener(clFindVoucher)

        view!!.findViewById<ImageView>(R.id.imgCloseErrorMsgType)
            .setOnClickListener(clCloseError)
        view!!.findViewById<View>(R.id.viewCloseErrorMsgType).setOnClickListener(clCloseError)
    }

    private fun populateUI() {
        // TextUtils.isEmpty treats null and empty alike, so a missing value leaves the field's
        // existing text untouched.
        if (!TextUtils.isEmpty(voucherNumber)) {
            view!!.findViewById<AltEditText>(R.id.edtVoucherNumber)?.setText(voucherNumber)
        }

        if (!TextUtils.isEmpty(voucherPIN)) {
            view!!.findViewById<AltEditText>(R.id.edtVoucherPIN)?.setText(voucherPIN)
        }
    }

    private fun findVoucher() {
        val edtVoucherNumber = view!!
            .findViewById<AltEditText>(R.id.edtVoucherNumber)?.text.toString()
        val edtVoucherPIN = view!!
            .findViewById<AltEditText>(R.id.edtVoucherPIN)?.text.toString()

        // For example, number 1111-2222-3333 and PIN 4444 give 1111-2222-3333/4444; the dashes
        // added by the watcher remain in the code.
        val voucherCode = "$edtVoucherNumber/$edtVoucherPIN"
        validateVoucher(voucherCode)
    }

    // Appends a dash when a typed character completes a group (at lengths 4 and 9)
    inner class VoucherNumberTextWatcher : TextWatcher {
        /**
         * Text as it stood after the last callback, including any appended dash; it is used to
         * tell a single typed character from a deletion or a paste.
         */
        private var prevText: String = ""
        private var isInAfterTextChanged = false

        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
            // The append below fires afterTextChanged again inside this call, and this flag makes
            // that nested call return at once.
            if (isInAfterTextChanged) {
                return
            }

            isInAfterTextChanged = true

            val newLength = editable.toString().length
            // Only growth by exactly one character counts, so deleting text or pasting several
            // characters adds no dash.
            val isCharAdded = newLength - prevText.length == 1

            // Typing the 4th character of 1234 gives 1234-; four more characters make 1234-5678 at
            // length 9, which becomes 1234-5678-. Later lengths add nothing.
            if (isCharAdded && (newLength == 4 || newLength == 9)) {
                view!!.findViewById<AltEditText>(R.id.edtVoucherNumber)?.append("-")
            }

            isInAfterTextChanged = false

            // This is read back after the append, so prevText already counts the dash and the next
            // typed character is again seen as growth by one.
            prevText = view!!.findViewById<AltEditText>(R.id.edtVoucherNumber)?.text.toString()
        }
    }
}
