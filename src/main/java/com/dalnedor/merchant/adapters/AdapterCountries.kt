/*
 * Supplies rows showing a flag image and a country name from a fixed Country array, for a list or
 * spinner. Both getView and getDropDownView inflate the same layout resource only when no recycled
 * row is offered. They cache the row's child views in a CountryHolder stored as the row's tag, and
 * on reuse read that holder back instead of searching the views again. The drop-down path also
 * looks up llBg and paints it white on every bind, so recycled drop-down rows always end up with
 * that background.
 */
package com.dalnedor.merchant.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnedor.merchant.R
import com.dalnedor.merchant.model.Country

class AdapterCountries : ArrayAdapter<Country> {
    private var layoutResourceId = 0
    /**
     * This is the same array handed to the ArrayAdapter superclass, so the superclass's getCount
     * matches the positions indexed here.
     */
    var data: Array<Country>
    internal var context: Context

    constructor(context: Context, layoutResourceId: Int, data: Array<Country>) : super(
        context,
        layoutResourceId,
        data
    ) {
        this.layoutResourceId = layoutResourceId
        this.context = context
        this.data = data
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: CountryHolder?
        if (convertView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(layoutResourceId, parent, false)
            holder = CountryHolder()
            holder.imgCountryFlag = convertView.findViewById(R.id.imgCountryFlag)
            holder.txtCountryName = convertView.findViewById(R.id.txtCountryName)
            convertView.tag = holder
        } else {
            holder = convertView.tag as CountryHolder
        }
        //get data
        val country = data[position]
        // findViewById yields null when the inflated layout lacks an id, so each bind step through
        // the holder is skipped rather than failing.
        if (holder.imgCountryFlag != null) {
            holder.imgCountryFlag?.setImageResource(country.flagResId)
        }
        holder.txtCountryName?.text = country.countryName
        //return
        return convertView!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: CountryHolder?
        if (convertView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(layoutResourceId, parent, false)
            holder = CountryHolder()
            holder.imgCountryFlag = convertView.findViewById(R.id.imgCountryFlag)
            holder.txtCountryName = convertView.findViewById(R.id.txtCountryName)
            holder.llBg = convertView.findViewById(R.id.llBg)
            convertView.tag = holder
        } else {
            // A row first built by getView carries a holder whose llBg is null, and then the
            // background step below is skipped for it.
            holder = convertView.tag as CountryHolder
        }

        //get data
        val country = data[position]
        if (holder.imgCountryFlag != null) {
            holder.imgCountryFlag?.setImageResource(country.flagResId)
        }
        holder.txtCountryName?.text = country.countryName
        holder.llBg?.setBackgroundResource(R.color.white)
        //return
        return convertView!!
    }

    internal class CountryHolder {
        var imgCountryFlag: ImageView? = null
        var txtCountryName: TextView? = null
        var llBg: LinearLayout? = null
    }
}
