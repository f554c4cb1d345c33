package com.dalnedor.merchant.ui.custom

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A clickable part of a text that keeps the link colour but is not underlined.
 */
abstract class NonUnderlinedClickableSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
