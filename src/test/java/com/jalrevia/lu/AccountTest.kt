/*
 * Robolectric tests that drive the account screens through their real views against the server
 * behind ServiceMgr.luService. They check the result code, the stored session and which password
 * or mobile the server then accepts. Asynchronous steps are waited on with await, and dialogs are
 * confirmed with answerDialog. Backend supplies fresh mobiles, registered or logged-in accounts,
 * the SMS codes sent, and injected failures.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalrevia.lu.service.ServiceMgr
import com.jalrevia.lu.util.isLoggedIn
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The stored session is read from here through sid, uid, uif and isLoggedIn.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Passed as the JUMP extra. The login and register tests expect the same string as EXTRA_TEXT
     * of the activity started after success.
     */
    private val jump = "http://www.app-host.example/zxw_api/index.php?c=page&m=n_sm"

    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Taps the send-code button, waits for the countdown, and gives the code sent. */
    private fun Activity.sendCode(mobile: String): String {
        fill(R.id.editText8 to mobile)
        tap(R.id.button4)
        // A label ending in "s" means the countdown has started, so the send went through and the
        // button must be disabled.
        await { findViewById<TextView>(R.id.button4).text.endsWith("s") }
        assertFalse(findViewById<View>(R.id.button4).isEnabled)
        return Backend.smsCode(mobile)
    }

    /**
     * Returns the body status; 1 shows the server accepts that password now.
     */
    private fun login(mobile: String, password: String) = ServiceMgr.luService.login(mobile, password).execute().body()!!.status

    @Test
    fun loginStoresTheSessionAndOpensTheJumpPage() {
        val (mobile, _) = Backend.registered()
        val login = Robolectric.buildActivity(LoginActivity::class.java,
                Intent().putExtra(MOBILE, mobile).putExtra(JUMP, jump)).setup().get()
        // The MOBILE extra pre-fills the mobile field, so the test only types the password.
        assertEquals(mobile, login.findViewById<EditText>(R.id.editText_1).text.toString())
        login.fill(R.id.editText3_1 to "secret1")
        login.tap(R.id.button)
        // Login runs asynchronously, so the test waits for the activity to finish instead of
        // checking at once.
        await { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(app.isLoggedIn)
        assertEquals(mobile, app.uif!!.mobile)
        assertEquals(jump, shadowOf(login).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun registrationSendsACodeRegistersAndFetchesTheUser() {
        val mobile = Backend.newMobile()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, Intent().putExtra(JUMP, jump)).setup().get()
        val code = register.sendCode(mobile)
        register.fill(R.id.editText9_1 to code, R.id.editText6_1 to "secret1", R.id.editText7_1 to "secret1")
        register.tap(R.id.button2)
        answerDialog("注册成功")
        // Answering the success dialog is what finishes the activity, so this can be asserted
        // right after.
        assertTrue(register.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        assertEquals(jump, shadowOf(register).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(app.isLoggedIn)
        // User info is fetched after registration completes, hence the wait rather than an assert.
        await { app.uif?.mobile == mobile }
        assertEquals(1, login(mobile, "secret1"))
    }

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        val (mobile, _) = Backend.registered()
        val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        val code = forget.sendCode(mobile)
        forget.fill(R.id.editText9_1 to code, R.id.editText10 to "renewed1", R.id.editText11 to "renewed1")
        forget.tap(R.id.button5)
        answerDialog("重置密码成功")
        assertTrue(forget.isFinishing)
        assertEquals(1, login(mobile, "renewed1"))
    }

    @Test
    fun mobileIsChangedWithACodeSentToTheNewOne() {
        Backend.loggedIn(app)
        val newMobile = Backend.newMobile()
        val change = Robolectric.buildActivity(ChangeMobileActivity::class.java).setup().get()
        val code = change.sendCode(newMobile)
        change.fill(R.id.editText9_1 to code)
        change.tap(R.id.button5)
        answerDialog("修改成功")
        assertTrue(change.isFinishing)
        // Asks the server, using the stored session, to confirm the new mobile was saved.
        assertEquals(newMobile, ServiceMgr.luService.getUserInfo(app.sid!!, app.uid!!).execute().body()!!.userInfo.mobile)
    }

    @Test
    fun moreLeadsToPasswordChangeAndCommonProblems() {
        val mobile = Backend.loggedIn(app)
        val more = Robolectric.buildActivity(MoreActivity::class.java).setup().get()
        more.tap(R.id.constraintLayout1)
        assertEquals(WebActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
        more.tap(R.id.constraintLayout2)
        // The intent MoreActivity started is used to build the screen, so its extras reach
        // ChangePasswordActivity.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, shadowOf(more).nextStartedActivity).setup().get()
        // The old password is secret1, the one this test expects the logged-in account to have.
        change.fill(R.id.editText24 to "secret1", R.id.editText25 to "changed1", R.id.editText26 to "changed1")
        change.tap(R.id.button19)
        answerDialog("修改成功")
        assertTrue(change.isFinishing)
        assertEquals(1, login(mobile, "changed1"))
    }

    @Test
    fun failedRequestsCloseTheirDialogsAndSaySo() {
        val (mobile, _) = Backend.registered()
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra(MOBILE, mobile)).setup().get()
        login.fill(R.id.editText3_1 to "secret1")
        // The backend answers with HTTP 500, so login must show its failure dialog and stay open.
        Backend.failing(500) {
            login.tap(R.id.button)
            answerDialog("登录失败")
        }
        assertFalse(login.isFinishing)

        val change = Robolectric.buildActivity(ChangeMobileActivity::class.java).setup().get()
        change.fill(R.id.editText8 to Backend.newMobile(), R.id.editText9_1 to "123456")
        change.tap(R.id.button5) // with no stored session
        // Even a refused request must close the progress dialog before the message shows.
        awaitProgressClosed()
        await { change.shows("请先登录") }
        Backend.failing {
            val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
            forget.fill(R.id.editText8 to mobile)
            forget.tap(R.id.button4)
            // After a failed send the button must be enabled again rather than counting down. Each
            // screen's message is matched with its own punctuation.
            await { forget.findViewById<View>(R.id.button4).isEnabled && forget.shows("发送失败,请稍候重试") }
            forget.fill(R.id.editText9_1 to "123456", R.id.editText10 to "renewed1", R.id.editText11 to "renewed1")
            forget.tap(R.id.button5)
            awaitProgressClosed()
            await { forget.shows("操作失败，请稍后重试") }

            change.tap(R.id.button4)
            awaitProgressClosed()
            await { change.findViewById<View>(R.id.button4).isEnabled && change.shows("发送失败，请稍候重试") }
            change.tap(R.id.button5)
            awaitProgressClosed()
            await { change.shows("修改失败，请稍候重试") }
        }
        // After all the failures the submit button stays usable for a retry.
        assertTrue(change.findViewById<View>(R.id.button5).isEnabled)
    }

    @Test
    fun wrongPasswordsAndCodesAreRefused() {
        val (mobile, _) = Backend.registered()
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra(MOBILE, mobile)).setup().get()
        login.fill(R.id.editText3_1 to "wrong-password")
        login.tap(R.id.button)
        answerDialog("登录失败")
        assertFalse(login.isFinishing)
        assertFalse(app.isLoggedIn)

        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val other = Backend.newMobile()
        val code = register.sendCode(other)
        // Uses whichever of 000000 and 111111 differs from the sent code, so the code is always
        // wrong: if 000000 was sent, 111111 is typed.
        register.fill(R.id.editText9_1 to (if (code == "000000") "111111" else "000000"), R.id.editText6_1 to "secret1", R.id.editText7_1 to "secret1")
        register.tap(R.id.button2)
        await { register.shows("验证码错误") }

        // A lifetime of 0 makes every new code expire at once. The 5 ms sleep lets time pass
        // before the code is used.
        Backend.server.codeTtlMillis = 0
        try {
            val forget = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
            val expired = forget.sendCode(mobile)
            Thread.sleep(5)
            forget.fill(R.id.editText9_1 to expired, R.id.editText10 to "renewed1", R.id.editText11 to "renewed1")
            forget.tap(R.id.button5)
            await { forget.shows("验证码已过期") }
        } finally {
            // Restores the 300000 ms lifetime even if an assertion failed, since later tests share
            // the server.
            Backend.server.codeTtlMillis = 5 * 60_000
        }

        // No test here has logged in, so changePassword sends empty sid and uid and must be
        // refused.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        change.fill(R.id.editText24 to "secret1", R.id.editText25 to "changed1", R.id.editText26 to "changed1")
        change.tap(R.id.button19)
        await { change.shows("请先登录") }
        // The refused login above stored no session.
        assertNull(app.sid)
    }
}
