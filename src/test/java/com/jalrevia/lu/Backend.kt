package com.jalrevia.lu

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalrevia.lu.service.RegisterRel
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.setLoggedIn
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import luserver.LuServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.URI

/**
 * The stand-in backend, started once on the port of lu.service.url, and what tests need of it.
 */
object Backend {
    val server: LuServer = LuServer.start(URI(System.getProperty("lu.service.url")).port)
    private var nextMobile = 13900000000L + (System.nanoTime() % 1000000) * 100

    fun newMobile() = (nextMobile++).toString()

    /** The server's log so far, copied under its lock while the server's thread may add to it. */
    fun log() = synchronized(server.log) { server.log.toList() }

    /** How many times the server has logged [line]. */
    fun said(line: String) = log().count { it == line }

    /**
     * Runs [block], which shows the member centre, then waits until the user-info sync that it
     * starts is answered, so the sync can't store its user after a later login or in a later test.
     */
    fun syncingUserInfo(block: () -> Unit) {
        val synced = said("user/getUserInfo -> 1 ") + 1
        block()
        await { said("user/getUserInfo -> 1 ") >= synced }
    }

    /** Runs [block] while the server answers each call with HTTP [status], or, with 0, not at all. */
    fun failing(status: Int = 0, block: () -> Unit) {
        server.answer = status
        try {
            block()
        } finally {
            server.answer = 200
        }
    }

    /** The SMS code last sent to [mobile], read from the server's log. */
    fun smsCode(mobile: String) = log().last { it.startsWith("SMS $mobile ") }.substringAfterLast(' ')

    /** Registers a new user through the app's service; returns its mobile and session. */
    fun registered(password: String = "secret1"): Pair<String, RegisterRel> {
        val mobile = newMobile()
        ServiceMgr.luService.sendSmCode(mobile).execute()
        return mobile to ServiceMgr.luService.register(mobile, password, smsCode(mobile), "").execute().body()!!
    }

    /** A new user whose session is stored as login stores it. */
    fun loggedIn(context: Context): String {
        val (mobile, rel) = registered()
        context.sid = rel.sessionId
        context.uid = rel.userId
        context.uif = ServiceMgr.luService.getUserInfo(rel.sessionId, rel.userId).execute().body()!!.userInfo
        context.setLoggedIn()
        return mobile
    }
}

/** A logged-in user who has assessed the phone (a 128G with a scratched screen) and applied. */
fun Context.withOrder(): String {
    val mobile = Backend.loggedIn(this)
    ServiceMgr.luService.mobileTesting(mapOf("1" to "12", "2" to "22", "3" to "31"), "serial").execute()
    ServiceMgr.luService.riskManagement().execute()
    return mobile
}

/** Completes every verification step of the user's order through the app's service. */
fun finishSteps() {
    val service = ServiceMgr.luService
    service.UploadIdPhotoFront(name = "张三", gender = "男", race = "汉", address = "北京", birthday = "1990-01-01",
            idCardNum = "110101199001011234", photo = "cGhvdG8=").execute()
    service.UploadIdPhotoBack(validDate = "2020.01.01-2040.01.01", issued = "北京市公安局", photo = "cGhvdG8=").execute()
    service.NoticeAuth("1").execute()
    service.NoticeAuth("2").execute()
    service.newBaseInfoEdit(name = "张三", idCard = "110101199001011234", wzd = "未婚", ps = "a", bps = "b", ln = "c",
            sj = "d", sr = "3000以下", dz = "e", fs = "f", wx = "父母", qq = "g", dh = "配偶", yh = "h").execute()
    service.UploadIdPhotoMe(null, null, null, "cGhvdG8=", 0).execute()
    service.saveBankCard("6222020000000000", "工商银行").execute()
}

/** Whether a view under the activity's window, a Snackbar's among them, shows [text]. */
fun Activity.shows(text: String) = window.decorView.has { it is TextView && it.text.toString() == text }

private fun View.has(test: (View) -> Boolean): Boolean =
        test(this) || this is ViewGroup && (0 until childCount).any { getChildAt(it).has(test) }

/** The message of the dialog shown last, once it is [text]; then its button [which] is tapped. */
fun answerDialog(text: String, which: Int = DialogInterface.BUTTON_POSITIVE) {
    await { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() == text && it.isShowing } == true }
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}

/** Waits until the progress dialog shown last is closed. */
fun awaitProgressClosed() {
    val progress = ShadowDialog.getLatestDialog() as ProgressDialog
    await { !progress.isShowing }
}

/** Runs the main looper until [done] holds, while the app's background calls answer. */
fun await(done: () -> Boolean) {
    repeat(1000) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
