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
            holder.imgCountryFlag = convertView.findViewById<View>(R.id.imgCountryFlag) as ImageView
            holder.txtCountryName =
                convertView.findViewById<View>(R.id.txtCountryName) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as CountryHolder
        }
        //get data
        val country = data[position]
        val flagResId = country.component1()
        val countryName = country.component2()
        if (holder.imgCountryFlag != null) {
            holder.imgCountryFlag?.setImageResource(flagResId)
        }
        holder.txtCountryName?.text = countryName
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
            holder.imgCountryFlag = convertView.findViewById<View>(R.id.imgCountryFlag) as ImageView
            holder.txtCountryName =
                convertView.findViewById<View>(R.id.txtCountryName) as TextView
            holder.llBg = convertView.findViewById<View>(R.id.llBg) as LinearLayout
            convertView.tag = holder
        } else {
            holder = convertView.tag as CountryHolder
        }

        //get data
        val country = data[position]
        val flagResId = country.component1()
        val countryName = country.component2()
        if (holder.imgCountryFlag != null) {
            holder.imgCountryFlag?.setImageResource(flagResId)
        }
        holder.txtCountryName?.text = countryName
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
