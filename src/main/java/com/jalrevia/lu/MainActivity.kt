/*
 * Hosts three tab fragments under a bottom navigation bar and switches between them by attaching
 * and detaching them in one transaction, keyed by the tags "first", "second" and "third". The
 * third tab requires login. If the user is not logged in, selecting it launches LoginActivity with
 * code 90, and a RESULT_OK there makes onActivityResult attach the tab and check its menu item. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, listens for the
 * logout action and returns to the first tab.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import com.jalrevia.lu.util.isLoggedIn

class MainActivity : BaseActivity() {

    /**
     * Tag of the fragment currently shown; it is null until the first attach.
     */
    private var oldFragmentTag:String? = null
    /**
     * The returned Boolean tells the bar whether to select the item, so a blocked third tab leaves
     * the previous item checked.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        return@OnNavigationItemSelectedListener when (item.itemId) {
            R.id.navigation_home -> attachFragment("first")
            R.id.navigation_dashboard -> attachFragment("second")
            R.id.navigation_notifications -> attachFragment("third")
            else -> attachFragment(null)
        }
    }

    private val commonReceiver = object : BroadcastReceiver(){
        override fun onReceive(p0: Context?, p1: Intent?) {
            when(p1?.action){
                "info.breezes.os.lu.yi41huigou.action.LOGOUT" -> handleLogout()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        attachFragment("first")

        val filter = IntentFilter("info.breezes.os.lu.yi41huigou.action.LOGOUT")
        LocalBroadcastManager.getInstance(this).registerReceiver(commonReceiver, filter)
    }

    /**
     * Fragments are created once and added under their tag, so later calls find them with
     * findFragmentByTag and reuse them. The method returns true only when a fragment exists or was
     * created for the tag.
     */
    private fun attachFragment(tag:String?):Boolean{
        // Gate for the third tab: it returns false without switching and waits for the login
        // result.
        if("third" == tag && !isLoggedIn){
            startActivityForResult(Intent(this@MainActivity, LoginActivity::class.java), 90)
            return false
        }
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val oldFragment = if(oldFragmentTag == null) null else supportFragmentManager.findFragmentByTag(oldFragmentTag)
        var newFragment = supportFragmentManager.findFragmentByTag(tag)
        if(newFragment == null) {
            newFragment = when (tag) {
                "first" -> FirstTabFragment()
                "second" -> SecondTabFragment()
                "third" -> ThirdTabFragment()
                else -> null
            }
            if(newFragment != null)
                fragmentTransaction.add(R.id.content, newFragment, tag)
        }
        if(newFragment != null){
            oldFragmentTag = tag
            // Reselecting the current tab finds the same instance, so the detach and attach steps
            // are skipped.
            if(newFragment != oldFragment){
                if(oldFragment != null) {
                    // Detaching keeps the fragment in the manager under its tag, so it can be
                    // attached again later.
                    fragmentTransaction.detach(oldFragment)
                    oldFragment.setMenuVisibility(false)
                    oldFragment.setUserVisibleHint(false)
                }
                fragmentTransaction.attach(newFragment)
                newFragment.setMenuVisibility(true)
                newFragment.setUserVisibleHint(true)
            }
        }
        // Allowing state loss lets the switch commit even when it comes after state is saved, such
        // as from onActivityResult or the broadcast.
        fragmentTransaction.commitAllowingStateLoss()
        // An unknown or null tag adds nothing, commits an empty transaction and returns false.
        return newFragment != null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After a successful login, the third tab opens and its item is checked by hand, because
        // this switch did not come from the bar.
        if(requestCode == 90 && resultCode == Activity.RESULT_OK){
            attachFragment("third")
            findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_notifications).isChecked = true
        }else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Triggered by the logout broadcast, it moves the user back to the first tab and checks its
     * item.
     */
    fun handleLogout(){
        attachFragment("first")
        findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_home).isChecked = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver that was registered in onCreate, so it is not called after the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commonReceiver)
    }
}
