package com.dalnedor.merchant.ui.custom

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.dalnedor.merchant.R
import com.dalnedor.merchant.util.Functions

/**
 * Button stylized with an alternative font.
 */
class AltButton : AppCompatButton {
    private var mFont: String? = null

    companion object {
        private const val TAG = "AltButton"

        // Cache of loaded typefaces
        private val typefaces = HashMap<String, Typeface>()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setFont(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        setFont(context, attrs)
    }

    private fun setFont(ctx: Context, attrs: AttributeSet) {
        val array = ctx.obtainStyledAttributes(attrs, R.styleable.AltTextView)
        val font = array.getString(0)
        setFont(ctx, font)
        array.recycle()
    }

    /**
     * Set the custom font for this TextView.
     *
     * @param ctx  Application context for getting asset.
     * @param font The font name.
     * @return True if the font was set; otherwise, the existing/default font was used.
     */
    private fun setFont(ctx: Context, font: String?): Boolean {
        // Check if this font is already set

        if (mFont != null && mFont == font) {
            return true
        }

        var typeface: Typeface?

        try {
            typeface = typefaces[font]
            if (typeface == null) {
                val assets = ctx.assets
                typeface = Typeface.createFromAsset(assets, "fonts/" + font!!)
                typefaces[font] = typeface
            }
            mFont = font

        } catch (e: Exception) {
            Functions.printLogInfo(TAG, "Could not get typeface: " + e.message)

            val defTf = "Roboto-Regular.ttf"

            typeface = typefaces[defTf]
            if (typeface == null) {
                typeface = Typeface.createFromAsset(ctx.assets, "fonts/$defTf")
                typefaces[defTf] = typeface
            }

            mFont = defTf

            setTypeface(typeface)

            return false
        }

        setTypeface(typeface)

        return true //successfully set font.
    }
}
