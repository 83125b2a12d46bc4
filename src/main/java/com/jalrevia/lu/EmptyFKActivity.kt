/*
 * Runs a fixed sequence of verification screens, taking the step codes in order from the "keys"
 * extra. Each code picks a screen, which is launched for a result with the current index as its
 * request code. onActivityResult checks the outcome, and onResume then moves to the next step. At
 * the start, and after codes 3 to 6, user info is reloaded from the server first, and later
 * screens read the name, certNo and mobile values from it. A failure, a back press or an unknown
 * code sends the user to MainActivity, and running past the last step opens ReclycleActivity.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.jalrevia.lu.baiqishi.RiskControlActivity
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.service.UserInfo
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.tag_step
import com.jalrevia.lu.util.toJson
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import com.jalrevia.lu.util.safeExecute
import kotlinx.coroutines.experimental.async
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class EmptyFKActivity : BaseActivity() {

    private var userInfo: UserInfo? = null

    /**
     * -1 means no step has started; onResume takes it as the cue to load user info before showing
     * index 0.
     */
    private var index = -1

    /**
     * Step codes in launch order, copied from the "keys" extra; index points into this list.
     */
    private val menusList = mutableListOf<Int>()

    /**
     * Cleared by noOkHint so that onResume no longer advances after a failed step.
     */
    private var autoAdd = AtomicBoolean(true)

    /**
     * Read anew on each call, so the extras carry whatever reqGetUsrInfo stored last.
     */
    private fun getUserInfo() = LuApp.appContext.uif

    /**
     * Moves to the step at [value] and starts its activity.
     */
    internal fun setIndex(value: Int) {
        index = value
        startStepActivity()
    }

    /**
     * The request code is the index, which lets onActivityResult match a result to the current
     * step. Example: with menusList [1, 3] and index 2, the index is past the end, so the flow
     * closes at ReclycleActivity.
     */
    private fun startStepActivity() {
        if (index >= menusList.size) {
            Log.d("EmptyFKActivity", "数组越界 回首页")
            startActivity(Intent(this, ReclycleActivity::class.java))
            finish()
            return
        }
        when (menusList[index]) {
            // Codes 1 and 2 open the same screen and differ only in the isIdCardFront flag.
            1 -> {
                Log.d(tag_step, "EmptyFKActivity:jump IDCardAuthActivity " + menusList[index])
                val intent = Intent(this, IDCardAuthActivity::class.java).apply {
                    putExtra("isIdCardFront", true)
                }
                startActivityForResult(intent, index)
            }
            2 -> {
                Log.d(tag_step, "EmptyFKActivity:jump IDCardAuthActivity " + menusList[index])
                val intent = Intent(this, IDCardAuthActivity::class.java).apply {
                    putExtra("isIdCardFront", false)
                }
                startActivityForResult(intent, index)
            }
            3 -> {
                Log.d(tag_step, "EmptyFKActivity:jump RiskControlActivity " + menusList[index])
                val intent = Intent(this, RiskControlActivity::class.java).apply {
                    putExtra(TARGET, "yunyingshang")
                    putExtra("name", getUserInfo()?.name ?: "")
                    putExtra("certNo", getUserInfo()?.idcode ?: "")
                    putExtra("mobile", getUserInfo()?.mobile ?: "")
                }
                startActivityForResult(intent, index)
            }
            4 -> {
                Log.d(tag_step, "EmptyFKActivity:jump RiskControlActivity " + menusList[index])
                val intent = Intent(this, RiskControlActivity::class.java).apply {
                    putExtra(TARGET, "zhifubao")
                    putExtra("name", getUserInfo()?.name ?: "")
                    putExtra("certNo", getUserInfo()?.idcode ?: "")
                    putExtra("mobile", getUserInfo()?.mobile ?: "")
                }
                startActivityForResult(intent, index)
            }
            6 -> {
                Log.d(tag_step, "EmptyFKActivity:jump UserAcquisitionActivity " + menusList[index])
                val intent = Intent(this, UserAcquisitionActivity::class.java).apply {
                    putExtra(TARGET, "gerenzhengxin")
                    putExtra("name", getUserInfo()?.name ?: "")
                    putExtra("certNo", getUserInfo()?.idcode ?: "")
                    putExtra("mobile", getUserInfo()?.mobile ?: "")
                }
                startActivityForResult(intent, index)
            }
            7 -> {
                Log.d(tag_step, "EmptyFKActivity:jump FaceRecognitionActivity " + menusList[index])
                val intent = Intent(this, FaceRecognitionActivity::class.java)
                startActivityForResult(intent, index)
            }
            8 -> {
                Log.d(tag_step, "EmptyFKActivity:jump BankReadActivity " + menusList[index])
                val intent = Intent(this, BankReadActivity::class.java)
                startActivityForResult(intent, index)
            }
            else -> {
                Log.d("EmptyFKActivity", "未知的认证方式")
                Log.d(tag_step, "EmptyFKActivity:jump goMain " + menusList[index])
                goMain()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userInfo = uif
        // The steps are only stored here; the first one is launched from onResume, which runs
        // after onCreate.
        val keys = intent.getSerializableExtra("keys") as ArrayList<Int>
        if (keys.isEmpty()) {
            Log.d("EmptyFKActivity", "没有收到数据 回首页")
            goMain()
        } else {
            menusList.addAll(keys)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first show and each time a step screen returns. Example: once code 3 at index 0
        // succeeds, user info is reloaded and index becomes 1; once code 7 succeeds, the flow
        // advances at once.
        if (index < 0 || (autoAdd.get() && menusList[index] in listOf(3, 4, 5, 6))) {
            reqGetUsrInfo()
        } else if (autoAdd.get()) {
            setIndex(index + 1)
        }
    }

    private fun reqGetUsrInfo() {
        // The dialog cannot be cancelled, so the user waits until the response arrives.
        val dialog = ProgressDialog.show(this, null, "正在加载中.....", true, false)
        async {
            // The blocking call runs in the coroutine, off the UI thread. The dialog and activity
            // work is posted back through runOnUiThread. A missing sid or uid is sent as an empty
            // string.
            ServiceMgr.luService.getUserInfo(sid ?: "", uid ?: "").safeExecute().apply {
                println(isSuccessful)
                println(code())
                println(message())
                println(raw().toString())
                println(body()?.toJson())
                runOnUiThread {
                    dialog.dismiss()
                    if (isSuccessful) {
                        body()?.apply {
                            // Only status 1 with user info in the body counts as success. It
                            // replaces the stored uif, which the later steps read through
                            // getUserInfo.
                            if (status == 1 && userInfo != null) {
                                uif = userInfo
                                setIndex(index + 1)
                                return@runOnUiThread
                            }
                        }
                    }
                    // Reached on an HTTP failure, an empty body or any other status.
                    Log.d("EmptyFKActivity", "网络异常 回首页")
                    goMain()
                }
            }
        }
    }

    /**
     * 回传认证信息
     */
    private fun reqNoticeAuth(type: Int) {
        Log.d(tag, "回传信息：$type")
        // Fire-and-forget: the response is never read, and the flow goes on without waiting.
        async {
            ServiceMgr.luService.NoticeAuth(type.toString()).execute()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result whose request code differs from the current index takes the failure path.
        if (resultCode == Activity.RESULT_OK && requestCode == index) {
            // A missing CODE extra reads as -1 and counts as failure. On success, only codes 3 and
            // 4 notify the server, with types 1 and 2; onResume then advances.
            if (data?.getIntExtra(CODE, -1) == 0) {
                when (menusList[requestCode]) {
                    3 -> {
                        reqNoticeAuth(1)
                    }
                    4 -> {
                        reqNoticeAuth(2)
                    }
                }
            } else {
                noOkHint(requestCode)
            }
        } else {
            noOkHint(requestCode)
        }
    }

    /**
     * 错误处理
     */
    private fun noOkHint(requestCode: Int) {
        // The title is only logged and is never shown to the user.
        val title = when (menusList[requestCode]) {
            1, 2 -> "身份证信息认证失败"
            3 -> "运营商认证失败"
            4 -> "支付宝认证失败"
            5 -> "淘宝认证失败"
            6 -> "个人录入失败"
            7 -> "人脸识别失败"
            8 -> "银行卡认证失败"
            else -> "未知错误"
        }
        autoAdd.set(false)
        Log.d(tag_step, "EmptyFKActivity:jump goMain " + title)
        goMain()
    }

    /**
     * Replaces the default back behaviour, so leaving any step always returns to MainActivity.
     */
    override fun onBackPressed() {
        Log.d("EmptyFKActivity", "用户主动 回首页")
        Log.d(tag_step, "EmptyFKActivity:jump goMain onBackPressed")
        goMain()
    }

    internal fun goMain() {
        // finish removes this screen, so going back from MainActivity does not return into the
        // flow.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        const val tag = "EmptyFKActivity"
    }
}
