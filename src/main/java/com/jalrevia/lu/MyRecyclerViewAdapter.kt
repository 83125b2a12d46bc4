/*
 * Feeds a RecyclerView with assessment options, flattening each option into one title row followed
 * by selection rows that hold two menu entries each, with an optional header view before the data
 * and an optional footer view after it. postPutData appends the rows to dataList on the UI thread
 * and records each option's rows in parseMap under the option id. getItemCount, getItemViewType
 * and getItemPosition all split positions into the same three sections, based on whether
 * headerView and footerView are null. onCreateViewHolder uses the header and footer views as they
 * are and inflates layouts for the other rows, and onBindViewHolder passes row holders their index
 * within dataList.
 */
package com.jalrevia.lu

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jalrevia.lu.service.AssessmentOptions
import com.jalrevia.lu.util.MutableTriple

class MyRecyclerViewAdapter(val activity: Activity) : RecyclerView.Adapter<BaseViewHolder>() {
    companion object {
        const val view_type_header = 1

        const val view_type_Footer = 2

        const val view_type_item_title = 3

        const val view_type_item_sel = 4
    }

    var headerView: View? = null

    var footerView: View? = null

    val dataList: MutableList<ItemEntity> = mutableListOf()

    private val inflater = activity.layoutInflater

    /**
     * Each value holds the source option, the selection rows built for it, and a mutable set of
     * string pairs that starts empty; a repeated id replaces the map entry, while its earlier rows
     * stay in dataList.
     */
    val parseMap = SparseArray<Triple<AssessmentOptions, Set<MyRecyclerViewAdapter.ItemEntity>, MutableSet<Pair<String, String>>>>()

    /**
     * Only appends and never clears dataList, so feeding the same options twice shows their rows
     * twice.
     */
    fun postPutData(data: List<AssessmentOptions>) {
        activity.runOnUiThread {
            data.forEach {
                val titleItem = TitleItemEntity(it.id, it.name)
                dataList.add(titleItem)
                val selItemList = mutableSetOf<ItemEntity>()
                val menusValueSet = it.menus.entries.map { menu ->
                    menu.key to menu.value
                }
                val menusSize = menusValueSet.size
                // Rounds the count up to even so the step-2 loop reaches an odd last entry: 3
                // menus give evenLen 4, so i is 0 and 2, and at i = 2 menusSize equals i + 1,
                // which leaves menu2 null.
                val evenLen = if (menusSize % 2 == 0) {
                    menusSize
                } else {
                    menusSize + 1
                }

                // Menu entries are laid out two per row; an odd last entry gets an empty second option
                (0 until evenLen step 2).forEach { i ->
                    val menu1 = menusValueSet[i]
                    val menu2 = if (menusSize == i + 1) null else menusValueSet[i + 1]

                    // Both entries start with their Boolean flag false.
                    val sel = SelItemEntity(it.id,
                            MutableTriple(menu1.first, menu1.second, false),
                            menu2?.let { pair -> MutableTriple(pair.first, pair.second, false) })
                    dataList.add(sel)
                    selItemList += sel
                }
                parseMap.put(it.id, Triple(it, selItemList, mutableSetOf()))
                // This block already runs on the UI thread, so the adapter is notified right away,
                // once for each option.
                activity.runOnUiThread({
                    notifyDataSetChanged()
                })
            }
        }
    }

    // Maps an adapter position to its index within the header, data or footer section
    private fun getItemPosition(position: Int): Int {
        val header = if (headerView == null) 0 else 1
        val dataSize = dataList.size
        val footer = if (footerView == null) 0 else 1
        return when {
            // With a header, 5 rows and a footer, position 6 is footer index 0, position 3 is row
            // index 2 and position 0 is returned as 0.
            header + dataSize <= position && header + dataSize + footer > position -> {
                position - header - dataSize
            }
            header <= position && header + dataSize > position -> {
                position - header
            }
            else -> position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder = when (viewType) {
        view_type_header -> {
            // Throws if headerView was cleared after getItemViewType returned the header type.
            BaseViewHolder(headerView!!)
        }
        view_type_Footer -> {
            BaseViewHolder(footerView!!)
        }
        view_type_item_title -> {
            val itemView = inflater.inflate(R.layout.item_assessment_title, parent, false)
            TitleItemViewHolder(itemView)
        }
        view_type_item_sel -> {
            val itemView = inflater.inflate(R.layout.item_assessment_sel, parent, false)
            SelItemViewHolder(itemView)
        }
        else -> {
            throw IllegalArgumentException("not super view Type")
        }
    }

    override fun getItemCount(): Int {
        return (if (headerView == null) 0 else 1) +
                dataList.size + (if (footerView == null) 0 else 1)
    }

    /**
     * Header and footer holders are not bound here; their content lives in the supplied views.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (holder) {
            is TitleItemViewHolder -> {
                holder.bindView(this@MyRecyclerViewAdapter, getItemPosition(position))
            }
            is SelItemViewHolder -> {
                holder.bindView(this@MyRecyclerViewAdapter, getItemPosition(position))
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val header = if (headerView == null) 0 else 1
        val dataSize = dataList.size
        val footer = if (footerView == null) 0 else 1
        return when {
            header + dataSize <= position && header + dataSize + footer > position -> {
                view_type_Footer
            }
            header <= position && header + dataSize > position -> {
                val itemPos = getItemPosition(position)
                // Any ItemEntity other than the two classes below throws here.
                when (dataList[itemPos]) {
                    is TitleItemEntity ->
                        view_type_item_title
                    is SelItemEntity ->
                        view_type_item_sel
                    else ->
                        throw IllegalArgumentException("not super class type ${dataList[itemPos]::class.java.simpleName}")
                }
            }
            else -> {
                view_type_header
            }
        }
    }


    interface ItemEntity

    data class TitleItemEntity(
            val id: Int,
            val name: String) : ItemEntity

    /**
     * option2 stays null for the last row of an option with an odd number of menus.
     */
    data class SelItemEntity(
            val id: Int,
            val option1: MutableTriple<String, String, Boolean>? = null,
            val option2: MutableTriple<String, String, Boolean>? = null) : ItemEntity

}
