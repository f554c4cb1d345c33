/*
 * Builds button background tints with a themed disabled colour. The disabled state gets
 * colorButtonNormal scaled by the theme's disabledAlpha, and every other state gets the given
 * colour.
 */
package com.dalnedor.merchant.ui.custom

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.util.TypedValue
import androidx.core.graphics.ColorUtils
import com.dalnedor.merchant.R
import kotlin.math.roundToInt

object BackgroundTints {
    private val DISABLED_STATE_SET = intArrayOf(-android.R.attr.state_enabled)
    private val EMPTY_STATE_SET     = intArrayOf()

    fun forColoredButton(context: Context?, backgroundColor: Int): ColorStateList {
        // ColorStateList takes the first matching state set, so the catch-all empty set must stay
        // last.
        return ColorStateList(
            arrayOf(DISABLED_STATE_SET, EMPTY_STATE_SET),
            intArrayOf(
                getDisabledButtonBackgroundColor(context),
                backgroundColor
            )
        )
    }

    private fun getDisabledButtonBackgroundColor(context: Context?): Int {
        val alpha = TypedValue()

        context?.theme?.resolveAttribute(android.R.attr.disabledAlpha, alpha, true)

        val currentColor = getThemeAttrColor(context, R.attr.colorButtonNormal)

        // With colorButtonNormal at alpha 255 and disabledAlpha 0.3, the result has alpha 77,
        // which is 76.5 rounded.
        return ColorUtils.setAlphaComponent(currentColor, (Color.alpha(currentColor) * alpha.float).roundToInt())
    }

    private fun getThemeAttrColor(context: Context?, attr: Int): Int {
        var ta: TypedArray? = null

        if (context != null) {
            ta = context.obtainStyledAttributes(null, intArrayOf(attr))
        }

        try {
            // getColor returns 0, transparent black, when the theme lacks the attribute.
            return ta!!.getColor(0, 0)
        } finally {
            ta?.recycle()
        }
    }
}
