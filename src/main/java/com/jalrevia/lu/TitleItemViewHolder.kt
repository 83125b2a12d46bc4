/*
 * Binds one title row: the item at this position must be a TitleItemEntity, else the cast throws,
 * and its id and name fill two text views.
 */
package com.jalrevia.lu

import android.view.View
import android.widget.TextView

class TitleItemViewHolder(val rootView: View) : BaseViewHolder(rootView) {
    override fun bindView(adapter: MyRecyclerViewAdapter, position: Int) {
        val item = adapter.dataList.get(position) as MyRecyclerViewAdapter.TitleItemEntity


        rootView.findViewById<TextView>(R.id.textView37).text = "" + item.id
        rootView.findViewById<TextView>(R.id.textView38).text = item.name
    }
}
