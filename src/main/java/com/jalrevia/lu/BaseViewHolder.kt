/*
 * Holder base with an empty bindView that subclasses override per position.
 */
package com.jalrevia.lu

import android.support.v7.widget.RecyclerView
import android.view.View

open class BaseViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    open fun bindView(adapter: MyRecyclerViewAdapter, position: Int) {

    }
}
