/*
 * Fills a list with one row per decline reason string, each row showing the text and a radio
 * button that is checked only for the row whose position equals the stored selected index. Rows
 * are inflated once and their views are kept in a ViewHolder stored in the row's tag, so recycled
 * rows skip the lookups. The index starts at -1, so no row is checked until setIndexSelected is
 * called.
 */
package com.dalvoza.androidsdk.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView
import com.dalvoza.androidsdk.ui.R

internal class DeclineReasonAdapter(
    private val context: Context,
    private val mValues: ArrayList<String>
) : BaseAdapter() {
    private var selectedIndex = -1

    override fun getCount(): Int {
        return mValues.size
    }

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View? {
        var view = view
        if (view == null) {
            val layoutInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(
                R.layout.ds_decline_reason_list_item,
                viewGroup,
                false
            )
            val viewHolder = ViewHolder().apply {
                textView = view.findViewById(R.id.decline_reason_txt)
                radioButton = view.findViewById(R.id.decline_reason_rb)
            }
            view.tag = viewHolder
        }

        val selectedTextView = (view?.tag as? ViewHolder)?.textView
        selectedTextView?.text = mValues[position]
        val radioButton = (view.tag as? ViewHolder)?.radioButton
        radioButton?.isChecked = selectedIndex == position
        return view
    }

    /**
     * This only stores the index, and a row shows the change the next time getView runs for it.
     */
    fun setIndexSelected(index: Int) {
        this.selectedIndex = index
    }

    class ViewHolder {
        var textView: TextView? = null
        var radioButton: RadioButton? = null
    }
}
