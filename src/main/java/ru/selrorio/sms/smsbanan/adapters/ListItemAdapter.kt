/*
 * Shows a mutable list of strings in a list view, one row per string with its text and a delete
 * button. getView reuses a row view when it gets one and otherwise inflates a new one. A delete
 * click removes that row's string from the list object the caller passed in and redraws the view,
 * so the caller sees the removal too.
 */
package ru.selrorio.sms.smsbanan.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListAdapter
import android.widget.TextView
import ru.selrorio.sms.smsbanan.R

class ListItemAdapter (private val context: Context, private var list: MutableList<String>) : BaseAdapter(), ListAdapter {
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(pos: Int): Any {
        return list[pos]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(pos: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.list_item_layout, null)
        }
        //Handle TextView and display string from your list
        val listItemText = view!!.findViewById<TextView>(R.id.list_item_string)
        listItemText.text = list[position]

        //Handle buttons and add onClickListeners
        val deleteBtn = view.findViewById<Button>(R.id.delete_btn)

        // Each getView call sets a new listener, replacing the one left on a reused view, so the
        // captured position is the current row's.
        deleteBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // removeAt shifts later strings down by one; the redraw then binds new listeners
                // with the updated positions.
                list.removeAt(position)
                notifyDataSetChanged()
            }
        })
        return view
    }
}
