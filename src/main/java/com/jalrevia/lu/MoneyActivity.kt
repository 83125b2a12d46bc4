/*
 * Shows a vertical list of records fetched from the service and lets the user cancel one by
 * tapping it. onCreate builds the list and its adapter before loading, because initData writes
 * into the adapter field that initView sets. The list is replaced only when a request succeeds,
 * has a body and returns status 1. A successful cancel calls initData again.
 */
package com.jalrevia.lu

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalrevia.lu.service.LuService
import com.jalrevia.lu.service.ServiceMgr
import kotlinx.coroutines.experimental.async

class MoneyActivity : BaseActivity() {

    /**
     * Assigned inside initView through apply; reading it earlier throws, which is why onCreate
     * calls initView before initData.
     */
    lateinit var adapter: MoneyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_money)
        setupActionBar(findViewById(R.id.toolbar))
        initView()
        initData()
    }

    fun initData() {

        // Runs the request in a background coroutine; an HTTP failure, a null body or a status
        // other than 1 leaves the shown list unchanged, with no message.
        async {
            val response = ServiceMgr.luService.MyRecovery().execute()
            if (response.isSuccessful) {
                val rel = response.body()
                if (rel != null) {
                    if (rel.status == 1) {
                        // The list and notifyDataSetChanged must be touched on the UI thread, so
                        // the clear and refill are posted there together; a missing data or list
                        // refills with an empty list.
                        runOnUiThread {
                            adapter.dataList.clear()
                            adapter.dataList.addAll(response.body()?.data?.list?:listOf())
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }


    private fun initView() {
        with(findViewById<RecyclerView>(R.id.reclycle_list)) {
            layoutManager = LinearLayoutManager(this@MoneyActivity, LinearLayoutManager.VERTICAL, false)
        }
        //setAdapter
        findViewById<RecyclerView>(R.id.reclycle_list).adapter = MoneyAdapter {
            // Cancels the order of the clicked item, then reloads the list
            async {
                val response = ServiceMgr.luService.CancelOrder(it.order_id).execute()
                if (response.isSuccessful) {
                    val rel = response.body()
                    if (rel != null) {
                        if (rel.status == 1) {
                            // Reloads everything from the server rather than removing the row
                            // locally, so each shown status comes from the service.
                            initData()
                        }
                    }
                }
            }
        }.apply { adapter = this }
    }

    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        fun bindView(entity: LuService.ReclycleItem, clickCallBack: (entity: LuService.ReclycleItem) -> Unit) {
            rootView.findViewById<TextView>(R.id.textView52).setText(entity.loan_money)
            rootView.findViewById<TextView>(R.id.textView53).setText(entity.addtime)
            rootView.findViewById<TextView>(R.id.textView51).setText(entity.status_name)
            // Each bind replaces the listener, so a recycled row reports the item it shows now.
            rootView.setOnClickListener { clickCallBack(entity) }
        }
    }


    class MoneyAdapter(val clickCallBack: (entity: LuService.ReclycleItem) -> Unit) : android.support.v7.widget.RecyclerView.Adapter<ViewHolder>() {
        val dataList: MutableList<LuService.ReclycleItem> = mutableListOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.money_item, parent, false)
            return ViewHolder(rootView)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bindView(dataList[position], clickCallBack)
        }

    }

}
