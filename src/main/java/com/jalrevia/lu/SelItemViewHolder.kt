/*
 * Binds one row of two selectable option chips and keeps the row's group selection in sync when a
 * chip is tapped. Each tap updates the flags in adapter.parseMap's group and then rebinds the
 * whole list, so chip colours always come from those flags.
 */
package com.jalrevia.lu

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.jalrevia.lu.util.MutableTriple

class SelItemViewHolder(val rootView: View) : BaseViewHolder(rootView) {
    override fun bindView(
        adapter: MyRecyclerViewAdapter,
        position: Int
    ) {  val entity = adapter.dataList[position] as MyRecyclerViewAdapter.SelItemEntity
        // The background and text colour are chosen from the flag alone, so rebinding after a tap
        // is enough to redraw a chip.
        val checkStatus: (TextView, Boolean) -> Unit = { s, i ->
            s.run {
                setBackgroundResource(if (i) R.drawable.shape_bg_sel_true else R.drawable.shape_bg_sel_false)
                setTextColor(Color.parseColor(if (i) "#ffffff" else "#333333"))
            }
        }
        // Each option triple holds a key, a label and a selected flag. A null option hides its
        // chip, and INVISIBLE keeps its space in the layout.
        val handlerView: (MutableTriple<String, String, Boolean>?, Int) -> Unit = { option, id ->
            val v = rootView.findViewById<TextView>(id)
            option?.run {
                v.visibility = View.VISIBLE
                v.text = second
                checkStatus(v, third ?: false)
            } ?: kotlin.run {
                v.visibility = View.INVISIBLE
            }
            v.setOnClickListener {
                // Rows with a negative id have no group in parseMap and ignore taps.
                if (entity.id < 0) return@setOnClickListener
                val (options, items, selected) = adapter.parseMap[entity.id]!!
                // Single choice: clear all other selections before selecting this option
                if (options.is_check == 0) {
                    selected.clear()
                    items.forEach {
                        if (it is MyRecyclerViewAdapter.SelItemEntity) {
                            it.option1?.third = false
                            it.option2?.third = false
                        }
                    }
                    option?.run {
                        third = true
                        selected.add(first!! to second!!)
                    }
                } else {
                    // In multiple choice, a tap toggles this option. Pair equality is structural,
                    // so remove finds the pair added earlier with the same key and label.
                    option?.run {
                        if (third == true) {
                            selected.remove(first!! to second!!)
                            third = false
                        } else {
                            third = true
                            selected.add(first!! to second!!)
                        }

                    }

                }

                // A single choice can clear flags in other rows, so every row is rebound, not just
                // this one.
                adapter.notifyDataSetChanged()

            }

        }
        handlerView(entity.option1, R.id.textView39)
        handlerView(entity.option2, R.id.textView40)
    }
}
