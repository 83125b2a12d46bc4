/*
 * Hosts ThirdTabFragment under the tag "third" and keeps the user logged in by launching
 * LoginActivity with request code 100. This happens in onCreate when isLoggedIn is false, and
 * again whenever the LOGOUT local broadcast arrives. onActivityResult rebuilds the fragment's view
 * after a successful login; otherwise a blocking dialog offers another login attempt or closes the
 * activity. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.jalrevia.lu

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.jalrevia.lu.util.isLoggedIn
import kotlinx.android.synthetic.main.activity_user_central.*

class UserCentralActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_central)
        setupActionBar(toolbar)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, ThirdTabFragment(), "third")
            .commit()
        // Only local broadcasts whose action exactly matches this string reach commonReceiver.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(commonReceiver, IntentFilter("info.breezes.os.lu.yi41huigou.action.LOGOUT"))

        //判断当前是否登录
        if (!isLoggedIn) {
            startActivityForResult(Intent(this, LoginActivity::class.java), 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // The fragment builds its header from the stored user info when its view is
                // created, so its view is built again for the user who has just logged in.
                val third = supportFragmentManager.findFragmentByTag("third") as ThirdTabFragment
                supportFragmentManager.beginTransaction().detach(third).attach(third).commit()
            } else {
                // The dialog is not cancelable, so the user must pick a button. Choosing to log in
                // reuses request code 100, which repeats this check until login succeeds or the
                // user exits.
                AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage("需要登录后才能使用")
                    .setCancelable(false)
                    .setPositiveButton("去登录") { _, _ ->
                        startActivityForResult(
                            Intent(this, LoginActivity::class.java),
                            100
                        )
                    }
                    .setNegativeButton("退出") { _, _ -> finish() }
                    .show()
            }
        } else {
            // Results for any other request code go to the base class untouched.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commonReceiver)
    }

    private fun handleLogout() {
        startActivityForResult(Intent(this, LoginActivity::class.java), 100)
    }

    // As a property initialised at construction, the receiver already exists when onCreate
    // registers it. It ignores any action other than LOGOUT.
    private val commonReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            when (p1?.action) {
                "info.breezes.os.lu.yi41huigou.action.LOGOUT" -> handleLogout()
            }
        }
    }
}
