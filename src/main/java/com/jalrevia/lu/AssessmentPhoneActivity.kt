/*
 * Shows a phone-assessment questionnaire as a list and submits the user's answers. The option list
 * comes from the launching intent's "data" extra and is handed to the adapter. A header shows the
 * device model, and a footer shows the Android ID and holds the commit button. On commit, each
 * answered option becomes an entry mapping its id to a comma-joined list of choice ids. That map
 * and the Android ID are posted on a background coroutine, and a successful reply opens
 * PetitionSellActivity with the returned messages and price.
 */
package com.jalrevia.lu

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.jalrevia.lu.service.AssessmentOptions
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.safeDismiss
import com.jalrevia.lu.util.safeExecute
import com.jalrevia.lu.widget.MyTitleBar

import kotlinx.android.synthetic.main.activity_assessment_phone.*
import kotlinx.coroutines.experimental.async

class AssessmentPhoneActivity : BaseActivity() {

    /**
     * Created in initView; initData and reqCommitInfo both use it, so initView must run first.
     */
    private lateinit var adapter: MyRecyclerViewAdapter

    companion object {
        /**
         * Request code passed with the image-pick intent.
         */
        private const val VALUE_PICK_PICTURE: Int = 1001
        public const val tag = "AssessmentPhoneActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment_phone)
        setupActionBar(findViewById<MyTitleBar>(info.breezes.os.lu.yi41huigou.R.id.toolbar))
        // initView must come before initData, because initData fills the adapter that initView
        // creates.
        initView()
        initData()
    }

    /**选择系统图片
     */
    fun selSysImg() {
        // The intent is created with no data so that setDataAndType can set the external images
        // URI and the image MIME type together, which limits the picker to images.
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, VALUE_PICK_PICTURE)
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        adapter = MyRecyclerViewAdapter(this)
        rv_assessment.layoutManager = LinearLayoutManager(this, OrientationHelper.VERTICAL, false)
        rv_assessment.adapter = adapter
        //head
        val headerView = layoutInflater.inflate(R.layout.item_assessment_head, null, false)
        headerView.findViewById<TextView>(R.id.textView41).text = "您的手机为 ${Build.MODEL},请如实评估一下选项,审核过之后急速放款。"
        adapter.headerView = headerView

        //footer
        val footerView = layoutInflater.inflate(R.layout.item_assessment_footer, null, false)
        // Inflating without a parent drops the layout's own root params, so the footer is set to
        // full width and wrap height.
        footerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // The footer shows the same ID that reqCommitInfo reads again and sends as the serial
        // number.
        val android_id = Settings.System.getString(contentResolver, Settings.System.ANDROID_ID)
        footerView.findViewById<TextView>(R.id.tv_android_id).text = "本机序列号：$android_id"
        footerView.findViewById<Button>(R.id.bt_commit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v : View) {
                reqCommitInfo()
            }
        })
        adapter.footerView = footerView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 200 is the request code for READ_EXTERNAL_STORAGE. On a denial, the dialog's positive
        // button asks again with the same code, so this handler repeats until the user grants or
        // cancels.
        if (requestCode == 200) {
            if (grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                selSysImg()
            } else { AlertDialog.Builder(this).setTitle("温馨提示").setMessage("没有权限将不能选择照片").setPositiveButton("好的") { _, _ ->
                    requestPermissions(200, Manifest.permission.READ_EXTERNAL_STORAGE)
                }.setNegativeButton("取消", null).show()
            }
        }
    }

    private fun reqCommitInfo(){
        val parse = mutableMapOf<String, String>()
        val parseMap = adapter.parseMap
        // Each value is a triple: its first holds the option's id and name, and its third holds
        // the selected choices as pairs whose first component is an id. For example, choices ("3",
        // a) and ("5", b) under option 7 give parse["7"] = "3,5".
        for (i in 0 until parseMap.size()) {//对评估选择结果的 多选进行处理，变成字符串
            val valueAt = parseMap.valueAt(i)
            // The first unanswered option stops the whole submit with a toast naming it, so a
            // partial map is never sent.
            if (valueAt.third.isEmpty()) { Toast.makeText(this, "请选择" + valueAt.first.name, Toast.LENGTH_SHORT).show()
                return
            }
            val values = valueAt.third.joinToString(",") { (id, _) -> id }
            parse["${valueAt.first.id}"] = values
        }
        val android_id = Settings.System.getString(contentResolver, Settings.System.ANDROID_ID)
        reqMobileTesting(parse, android_id)
    }

    fun reqMobileTesting(parse: Map<String, String>, serialNumber: String) {
        // Indeterminate and not cancelable, so the user cannot act until the request ends.
        val pd = ProgressDialog.show(this, null, "请稍候.....", true, false)
        // The blocking call runs inside async, off the main thread; the dialog is dismissed there,
        // and the result is handled back on the UI thread.
        async {
            val call = ServiceMgr.luService.mobileTesting(parse, serialNumber)
            val response = call.safeExecute()
            pd.safeDismiss()
            runOnUiThread {
                // Success needs both an HTTP success and a body status of 1; if data is still
                // null, nothing happens. Any other reply shows the server's errorMsg, or a generic
                // message if there is none.
                if (response.isSuccessful && response.body()?.status == 1) {
                    val rel = response.body()
                    val data = rel?.data
                    if (data != null) {
                        val intent = Intent(this@AssessmentPhoneActivity, PetitionSellActivity::class.java)
                        intent.putExtra("mobile_buy_back_msg", data.mobile_buy_back_msg)
                        intent.putExtra("mobile_rent_msg", data.mobile_rent_msg)
                        intent.putExtra("price", data.price)
                        this@AssessmentPhoneActivity.startActivity(intent)
                    }
                } else { AlertDialog.Builder(this@AssessmentPhoneActivity).setTitle(null).setMessage(response.body()?.errorMsg ?: "请求失败,请稍候重试").setPositiveButton("确定", null).show()
                }
            }
        }
    }

    private fun initData() {
        val serializable = intent.getSerializableExtra("data")
        println(serializable)
        @Suppress("UNCHECKED_CAST")
        val data = intent.getSerializableExtra("data") as ArrayList<AssessmentOptions>
        // The extra is read twice; the first read is only printed.
        adapter.postPutData(data)
    }

}
