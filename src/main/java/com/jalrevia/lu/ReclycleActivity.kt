/*
 * Shows a list of records fetched by MyRecovery in a RecyclerView and handles item clicks. Every
 * network call runs in an async coroutine through safeExecute, and its result is applied inside
 * runOnUiThread. A click either cancels the clicked order or, for appStatus "2", fetches agreement
 * content and shows it in a dialog whose agree button calls saveQianyue. Both successful actions
 * reload the list by handing their open ProgressDialog to initData, which dismisses it when the
 * reload ends. initView must run before initData because it assigns the lateinit adapter.
 */
package com.jalrevia.lu

import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.MyTitleBar
import kotlinx.coroutines.experimental.async

class ReclycleActivity : BaseActivity() {

    /**
     * Any access before initView assigns it throws UninitializedPropertyAccessException, so
     * onCreate calls initView first.
     */
    lateinit var adapter: ReclycleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reclycle)

        setupActionBar(findViewById<MyTitleBar>(R.id.toolbar))

        initView()

        initData()
    }

    /**
     * When a caller passes its own dialog, one spinner stays on screen through the whole action.
     * Otherwise a non-cancelable dialog is opened. The list changes only on a successful response
     * with status 1. A failure keeps the old rows and shows no message.
     */
    fun initData(mPd: ProgressDialog? = null) {
        val pd = mPd ?: ProgressDialog.show(this, null, "请稍候.....", true, false)
        async {
            val response = ServiceMgr.luService.MyRecovery().safeExecute()
            runOnUiThread {
                pd.dismiss()
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.status == 1) {
                            // Clearing before addAll replaces the rows instead of appending them,
                            // so repeated reloads never duplicate entries. A null data or list
                            // leaves the list empty.
                            adapter.dataList.clear()
                            response.body()?.let {
                                it.data?.let {
                                    it.list?.let { adapter.dataList.addAll(it) }
                                }
                            }
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    fun reqSaveXieyi() {
        val dialog = ProgressDialog.show(this, null, "请稍候.....", true, false)
        async {
            val response = ServiceMgr.luService.saveQianyue().safeExecute()
            runOnUiThread {
                if (response.isSuccessful) {
                    response.body()?.let {
                        if (it.status == 1) {
                            // The dialog now belongs to initData, which dismisses it. The return
                            // skips the dismiss and toast below.
                            initData(dialog)
                            return@runOnUiThread
                        }
                    }
                }

                // Reached on HTTP failure, a null body, or any status other than 1. The body's
                // errorMsg is shown when present, else fallback text.
                dialog.dismiss()
                Toast.makeText(this@ReclycleActivity, response.body()?.errorMsg ?: "请求失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.reclycle_list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // A click on the cancel button returns early. Other clicks reach the status check, and
        // items whose appStatus is not "2" do nothing.
        adapter = ReclycleAdapter { entity, view ->
            if (view.id == info.breezes.os.lu.yi41huigou.R.id.button16) { //取消
                val dialog = ProgressDialog.show(this, null, "请稍候.....", true, false)
                async {
                    // Uses the clicked entity's order_id and the same dialog handoff as
                    // reqSaveXieyi.
                    val response = ServiceMgr.luService.CancelOrder(entity.order_id).safeExecute()
                    runOnUiThread {
                        if (response.isSuccessful) {
                            response.body()?.let {
                                if (it.status == 1) {
                                    initData(dialog)
                                    return@runOnUiThread
                                }
                            }
                        }

                        dialog.dismiss()
                        Toast.makeText(this@ReclycleActivity, response.body()?.errorMsg ?: "请求失败", Toast.LENGTH_SHORT).show()
                    }
                }

                return@ReclycleAdapter
            }

            // The request and status checks run off the UI thread. Only the dialog is built on the
            // UI thread.
            if (entity.appStatus == "2") { //状态为2时显示用户协议
                async {
                    val response = ServiceMgr.luService.getQianyueContent().safeExecute()
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it.status == 1) {
                                it.content?.let { content ->
                                    runOnUiThread {
                                        AlertDialog.Builder(this@ReclycleActivity)
                                            .setTitle("用户协议")
                                            .setMessage(content)
                                            .setPositiveButton("同意") { _, _ ->
                                                reqSaveXieyi()
                                            }
                                            .setNegativeButton("不同意") { _, _ ->

                                            }
                                            .show()
                                    }
                                    // Skips the failure toast. A status-1 body with null content
                                    // falls through to the toast below.
                                    return@async
                                }

                            }
                        }
                    }

                    //请求失败或无协议内容
                    runOnUiThread {
                        Toast.makeText(this@ReclycleActivity, response.body()?.errorMsg ?: "请求失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Attached only after the adapter and its click callback exist.
        findViewById<RecyclerView>(R.id.reclycle_list).adapter = adapter
    }
}
