package com.jalrevia.lu

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.jalrevia.lu.service.LuService

/**
 * Row of item_reclycle_view: shows one order, and hands (item, view) to the callback for a tap on
 * the row and for the cancel button button16.
 */
class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    fun bindView(entity: LuService.ReclycleItem, clickCallBack: (LuService.ReclycleItem, View) -> Unit) {
        rootView.findViewById<TextView>(R.id.textView63).text = entity.loan_money
        rootView.findViewById<TextView>(R.id.textView64).text = entity.addtime
        rootView.findViewById<TextView>(R.id.textView65).text = entity.status_name
        rootView.setOnClickListener { clickCallBack(entity, it) }
        rootView.findViewById<View>(R.id.button16).setOnClickListener { clickCallBack(entity, it) }
    }
}
