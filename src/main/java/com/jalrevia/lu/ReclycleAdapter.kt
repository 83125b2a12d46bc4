/*
 * Feeds a RecyclerView from dataList, one row per item, with every row bound by
 * ViewHolder.bindView to the one clickCallBack given at construction.
 */
package com.jalrevia.lu

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalrevia.lu.service.LuService

/**
 * Single view type: every row inflates item_reclycle_view and gets the same click callback when
 * bound.
 */
class ReclycleAdapter(val clickCallBack: (LuService.ReclycleItem, View) -> Unit) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Nothing here calls the notify methods, so whoever edits this list must notify the adapter.
     */
    val dataList = mutableListOf<LuService.ReclycleItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reclycle_view, parent, false)
        return ViewHolder(item)
    }

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(dataList[position], clickCallBack)
    }
}
