/*
 * Feeds an AdapterView five fixed rows, each a Triple of icon resource, title and optional
 * subtitle. getView reuses convertView when given, otherwise inflates item_third_view, then fills
 * it from that row; positions double as item ids.
 */
package com.jalrevia.lu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

class MyAdapter(mContext: Context) : BaseAdapter() {
    private val data: List<Triple<Int, String, String>> = listOf(
            Triple(R.drawable.zjjl, "资金记录", ""),
            Triple(R.drawable.zjjl, "邀请好友", ""),
            Triple(R.drawable.help, "联系我们", "周一至周五9:00-18:00"),
            Triple(R.drawable.zjjl, "关注我们", ""),
            Triple(R.drawable.gdbz, "更多帮助", "")
    )
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rootView = convertView ?: inflater.inflate(R.layout.item_third_view, parent, false)
        with(data[position]) {
            val view1 = rootView.findViewById<ImageView>(R.id.imageView2)
            // A resource id of 0 or less hides the icon with INVISIBLE, so the text keeps its
            // place; setting visibility in both branches also resets a recycled view.
            if (first > 0) {
                view1.setImageResource(first)
                view1.visibility = View.VISIBLE
            } else {
                view1.visibility = View.INVISIBLE
            }
            rootView.findViewById<TextView>(R.id.textView58).setText(second)
            // An empty third string sets empty text, which clears what a recycled view last
            // showed.
            rootView.findViewById<TextView>(R.id.textView57).setText(third)
        }
        return rootView
    }

    override fun getItem(position: Int): Any = data[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = data.size
}
