/*
 * Checks the member screens against the Backend server. They cover the member list and its rows,
 * the user centre's login gate and its answer to the logout broadcast, money records, personal
 * info with avatar upload and logout, base-info editing, and how the session is stored. Each test
 * logs in through Backend, drives views and dialogs, and awaits the answers of background calls.
 * Backend.failing shows that a failed request leaves the screen and the stored user info as they
 * were, and the same action is then repeated successfully.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.isLoggedIn
import com.jalrevia.lu.util.logout
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MemberTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Consumes the next started intent and returns its class name. It throws when no activity was
     * started.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun memberCentreShowsTheUserSyncsItAndOpensItsRows() {
        val mobile = Backend.loggedIn(app)
        ServiceMgr.luService.baseInfoEdit(address = "上海", mail = "a@b.cn", lxr = "李四", lxr_tel = "13700000000", zmf = "700",
                dwmc = "公司", dwdh = "010-1", rzbm = "技术部", gznx = "3").execute()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_notifications
        await { main.supportFragmentManager.findFragmentByTag("third")?.view != null && app.uif?.address == "上海" }
        val list = main.supportFragmentManager.findFragmentByTag("third")!!.view as ListView
        assertEquals(mobile, list.findViewById<TextView>(R.id.textView61).text.toString())

        // Rows are clicked by position. Positions 2 and 4 start intents identified by their
        // EXTRA_TEXT, and position 3 asks for confirmation before dialling.
        list.performItemClick(null, 1, 0)
        assertEquals(MoneyActivity::class.java.name, started(main))
        list.performItemClick(null, 2, 0)
        assertTrue(shadowOf(main).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT).contains("inviting_friends"))
        list.performItemClick(null, 3, 0)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dial intent is started only after the dialog's button click is handled, so it is
        // awaited.
        await { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertEquals("tel:4000000000", shadowOf(main).nextStartedActivity.data.toString())
        list.performItemClick(null, 4, 0)
        assertTrue(shadowOf(main).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT).contains("wechat"))
        list.performItemClick(null, 5, 0)
        assertEquals(MoreActivity::class.java.name, started(main))
    }

    @Test
    fun userCentreAsksForALoginAndAgainAfterLogout() {
        val controller = Robolectric.buildActivity(UserCentralActivity::class.java).setup()
        val centre = controller.get()
        val login = shadowOf(centre).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        shadowOf(centre).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        answerDialog("需要登录后才能使用")
        assertEquals(100, shadowOf(centre).nextStartedActivityForResult.requestCode)

        fun header() = (centre.supportFragmentManager.findFragmentByTag("third")!!.view as ListView)
                .findViewById<TextView>(R.id.textView61).text.toString()
        // Delivers the login result inside syncingUserInfo, because the header changes only after
        // the user-info sync answers. Waiting keeps that sync from landing after the next login.
        fun loggedInAs(mobile: String, login: Intent) = Backend.syncingUserInfo {
            shadowOf(centre).receiveResult(login, Activity.RESULT_OK, null)
            await { header() == mobile }
        }
        loggedInAs(Backend.loggedIn(app), login.intent)
        // logout clears the stored session, and the broadcast is what makes the open centre ask
        // for a login again.
        app.logout()
        android.support.v4.content.LocalBroadcastManager.getInstance(centre).sendBroadcastSync(Intent("info.breezes.os.lu.yi41huigou.action.LOGOUT"))
        val again = shadowOf(centre).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, again.intent.component!!.className)
        loggedInAs(Backend.loggedIn(app), again.intent)

        // Once destroyed, the centre no longer reacts to the broadcast, so no new login is
        // started.
        controller.pause().stop().destroy()
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("info.breezes.os.lu.yi41huigou.action.LOGOUT"))
        assertNull(shadowOf(centre).nextStartedActivityForResult)
    }

    @Test
    fun moneyRecordsListAndCancelAnOrder() {
        app.withOrder()
        val money = Robolectric.buildActivity(MoneyActivity::class.java).setup().get()
        val list = money.findViewById<RecyclerView>(R.id.reclycle_list)
        await { list.childCount == 1 }
        assertEquals("900", list.getChildAt(0).findViewById<TextView>(R.id.textView52).text.toString())
        assertEquals("审核中", list.getChildAt(0).findViewById<TextView>(R.id.textView51).text.toString())
        list.getChildAt(0).performClick()
        await { list.childCount == 1 && list.getChildAt(0).findViewById<TextView>(R.id.textView51).text.toString() == "已取消" }
    }

    @Test
    fun personalInfoShowsTheUserUploadsAnAvatarAndLogsOut() {
        val mobile = Backend.loggedIn(app)
        val info = Robolectric.buildActivity(BaseInfoActivity::class.java).setup().get()
        assertEquals(mobile, info.findViewById<TextView>(R.id.textView20).text.toString())

        info.findViewById<TextView>(R.id.button6).performClick()
        val choose = ShadowDialog.getLatestDialog() as MaterialDialog
        // Choosing item 1 of the chooser starts a pick whose request code is REQ_PICK_IMAGE.
        choose.onItemSelected(choose, View(info), 1, "相册", false)
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(BaseActivity.REQ_PICK_IMAGE, pick.requestCode)
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("not a picture") }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        awaitProgressClosed()
        await { info.shows("修改失败，请稍后重试") }
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        await { info.shows("修改成功") }
        val logo = ServiceMgr.luService.getUserInfo(app.sid!!, app.uid!!).execute().body()!!.userInfo.logo
        assertTrue(logo.contains("/logo/"))

        // a reload after an edit that fails keeps the stored user info
        info.findViewById<ViewGroup>(R.id.toolbar).getChildAt(2).performClick()
        // The toolbar's third child opens the editor. Its OK result with CODE 0 makes the screen
        // reload the info, and here the server answers that reload with HTTP 500.
        val edit = shadowOf(info).nextStartedActivityForResult
        Backend.failing(500) {
            shadowOf(info).receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra(CODE, 0))
            awaitProgressClosed()
        }
        assertEquals(mobile, app.uif?.mobile)

        val sid = app.sid!!
        val uid = app.uid!!
        info.findViewById<TextView>(R.id.button8).performClick()
        assertTrue(info.isFinishing)
        assertFalse(app.isLoggedIn)
        assertNull(app.sid)
        // The server-side logout completes in the background, so the old session is polled until
        // the server reports status 0.
        await { ServiceMgr.luService.getUserInfo(sid, uid).execute().body()!!.status == 0 }
        assertEquals("请先登录", ServiceMgr.luService.getUserInfo(sid, uid).execute().body()!!.errorMsg)
    }

    @Test
    fun editBaseInfoLoadsChecksAndSaves() {
        Backend.loggedIn(app)
        ServiceMgr.luService.baseInfoEdit(address = "上海", mail = "a@b.cn", lxr = "李四", lxr_tel = "13700000000", zmf = "700",
                dwmc = "公司", dwdh = "010-1", rzbm = "技术部", gznx = "3").execute()
        Backend.failing {
            Robolectric.buildActivity(EditBaseInfoActivity::class.java).setup()
            awaitProgressClosed()
        }
        val edit = Robolectric.buildActivity(EditBaseInfoActivity::class.java).setup().get()
        await { edit.findViewById<EditText>(R.id.editText1).text.toString() == "上海" }
        edit.findViewById<EditText>(R.id.editText105).setText("")
        edit.findViewById<TextView>(R.id.button8).performClick()
        await { edit.shows("请填写完整") }
        edit.findViewById<EditText>(R.id.editText2).setText("not-a-mail")
        edit.findViewById<EditText>(R.id.editText105).setText("5")
        edit.findViewById<TextView>(R.id.button8).performClick()
        // The mail check sets an error on the field itself instead of showing a message in the
        // window.
        assertEquals("请输入正确的邮箱", edit.findViewById<EditText>(R.id.editText2).error.toString())
        edit.findViewById<EditText>(R.id.editText2).setText("c@d.cn")
        Backend.failing {
            edit.findViewById<TextView>(R.id.button8).performClick()
            awaitProgressClosed()
            await { edit.shows("修改失败，请稍后重试.") }
        }
        edit.findViewById<TextView>(R.id.button8).performClick()
        answerDialog("保存成功")
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertEquals(0, shadowOf(edit).resultIntent.getIntExtra(CODE, -1))
        // the saved info comes back from the server into the stored user info
        await { app.uif?.mail == "c@d.cn" && app.uif?.gznx == "5" }
    }

    @Test
    fun sessionIsStoredEncodedAndClearedByLogout() {
        app.sid = "session-1"
        assertNotEquals("session-1", PreferenceManager.getDefaultSharedPreferences(app).getString("SID", null))
        assertEquals("session-1", app.sid)
        Backend.loggedIn(app)
        app.logout()
        assertNull(app.sid)
        assertNull(app.uid)
        assertNull(app.uif)
        assertFalse(app.isLoggedIn)
    }
}
