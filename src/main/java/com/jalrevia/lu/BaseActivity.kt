/*
 * Common base for the app's activities. It wires a MyTitleBar's back button to onBackPressed and
 * routes setTitle to that bar. It wraps runtime permission checks so subclasses get one
 * onPermissionsGranted callback whether or not the system dialog is shown. It also pairs
 * MobclickAgent page reporting with resume and pause. Subclasses call setupActionBar after
 * setContentView and override onPermissionsGranted.
 */
package com.jalrevia.lu

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import com.jalrevia.lu.widget.MyTitleBar
import com.umeng.analytics.MobclickAgent

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    var _toolbar: MyTitleBar? = null

    protected fun setupActionBar(toolbar: MyTitleBar?) {
        _toolbar = toolbar
        _toolbar?.setBackMenuClickListener {
            onBackPressed()
        }
    }

    /**
     * This does not call super, so the title shows only on the toolbar and is dropped while
     * _toolbar is null, before setupActionBar.
     */
    override fun setTitle(title: CharSequence?) {
        _toolbar?.setTitle(title?.toString())
    }

    /**
     * Returns the names not yet granted, in the given order; an empty array means all are granted.
     */
    protected fun checkPermissions(vararg names: String): Array<String> {
        val rst = ArrayList<String>()
        names.forEach {
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
                rst.add(it)
            }
        }
        return rst.toTypedArray()
    }

    protected fun requestPermissions(requestCode: Int, vararg names: String) {
        // With no names, this reports granted at once with empty arrays and never calls the
        // system.
        if (names.isEmpty()) {
            onPermissionsGranted(requestCode, true, arrayOf(), arrayOf())
            return
        }

        val res = checkPermissions(*names)
        if (res.isEmpty()) {
            // When all are already granted, this reports synchronously; IntArray is zero-filled
            // and PERMISSION_GRANTED is 0, so each entry reads as granted.
            onPermissionsGranted(requestCode, true, IntArray(names.size).toTypedArray(), arrayOf(*names))
        } else {
            // Requests every name, not only the missing ones; the answer arrives later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, names, requestCode)
        }
    }

    protected fun toAppSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    protected open fun onPermissionsGranted(reqCode: Int, granted: Boolean, results: Array<Int>, names: Array<String>) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val granted = !grantResults.any {
            it == PackageManager.PERMISSION_DENIED
        }
        onPermissionsGranted(requestCode, granted, grantResults.toTypedArray(), permissions)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // 页面统计，须与 onPause() 中的 MobclickAgent.onPause 成对调用
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    protected fun sendLocalBroadcast(data: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(data)
    }

    companion object {
        val REQ_PERMISSIONS = 99
        val REQ_PERMISSIONS_1 = 110
        val REQ_PICK_IMAGE = 77
        val REQ_TAKE_PHOTO = 88
        val REQ_CROP_PICTURE = 66
    }
}
