/*
 * Walks MainActivity's bottom tabs: the service tab's web view and how its client treats a failed
 * resource and a link to another site, the member tab's login gate, and the logout broadcast that
 * returns to home. The main looper is idled after each tab change so the fragment transaction has
 * run before anything is asserted. The login result is delivered inside syncingUserInfo, so the
 * user-info sync it starts ends within the test.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import com.jalrevia.lu.widget.AppWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun tabsServicePageLoginGateMemberCentreAndLogout() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)

        navigation.selectedItemId = R.id.navigation_dashboard
        ShadowLooper.idleMainLooper()
        // The service tab's fragment is found by its tag and must be added and attached.
        val second = main.supportFragmentManager.findFragmentByTag("second") as SecondTabFragment
        assertTrue(second.isAdded && !second.isDetached)
        val service = second.view as AppWebView
        assertEquals("http://www.app-host.example/api/index.php?c=page&m=n_fuwu", shadowOf(service).lastLoadedUrl)
        // a missing image keeps the page; a link to another site opens in the browser
        shadowOf(service).webViewClient.onPageFinished(service, shadowOf(service).lastLoadedUrl)
        shadowOf(service).webViewClient.onReceivedError(service, request("http://www.app-host.example/a.png", false), hostLookupFailed())
        // The failed image load leaves the page as it is, with no view added to the web view.
        assertEquals(0, service.childCount)
        // The client returns true for a link to another host and starts an ACTION_VIEW intent for
        // it.
        assertTrue(shadowOf(service).webViewClient.shouldOverrideUrlLoading(service, request("http://elsewhere.example/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)

        // logged out, the member centre asks for a login and stays unselected
        navigation.selectedItemId = R.id.navigation_notifications
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(90, login.requestCode)
        // While the login is pending, the selection stays on the previous tab.
        assertEquals(R.id.navigation_dashboard, navigation.selectedItemId)
        Backend.loggedIn(main)
        Backend.syncingUserInfo {
            shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
            ShadowLooper.idleMainLooper()
        }
        assertEquals(R.id.navigation_notifications, navigation.selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentByTag("third")!!.isVisible)

        LocalBroadcastManager.getInstance(main).sendBroadcastSync(Intent("info.breezes.os.lu.yi41huigou.action.LOGOUT"))
        ShadowLooper.idleMainLooper()
        // The logout broadcast selects home and detaches the member fragment.
        assertEquals(R.id.navigation_home, navigation.selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentByTag("third")!!.isDetached)
    }
}
