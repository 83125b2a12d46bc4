/*
 * Drives the app's activities against the Backend server to check the recycle-order flow: the home
 * button, assessment, the risk statement, the verification steps and the order list. Each test
 * logs in a fresh user through Backend and often sets up server state directly through
 * ServiceMgr.luService. It then taps views and uses await, so background calls can answer before
 * anything is asserted. A tap whose request should fail runs inside Backend.failing and is then
 * repeated outside it, which checks that a failure leaves the screen usable for the success path.
 * The private helpers find views by their text and take the next started intent.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.jalrevia.lu.service.ServiceMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * A screen 2000dp tall lets a RecyclerView lay out more rows at once, and withText and getChildAt
 * only reach rows that are laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class FlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The step keys expected for a new order. They are compared as a whole list with the keys
     * extra, so both order and membership matter. After the personal data form is saved, 6 is no
     * longer among the server's menus.
     */
    private val allSteps = arrayListOf(1, 2, 3, 4, 6, 7, 8)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one and a second
     * call returns the one after it.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly. The
     * sequence stops at the first match, so later children are not searched. It returns null when
     * nothing matches, and callers either await a non-null result or force it with !!.
     */
    private fun View.withText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).withText(text) }.firstOrNull()
        else -> null
    }

    @Test
    fun homeButtonFollowsTheAssessmentState() {
        // The button's label and target follow the server state. Logged out, it opens login. With
        // a user but no order, it opens the assessment. After applying, it opens the steps. With
        // all steps done, it opens the order list.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val button = main.findViewById<Button>(R.id.button9)
        // The test relies on pause and resume making MainActivity fetch the state again. The new
        // label arrives through a background call, so it is awaited rather than read at once.
        fun refreshed(text: String) {
            controller.pause().resume()
            await { button.text.toString() == text }
        }
        refreshed("马上评估 立即拿钱")
        button.performClick()
        assertEquals(LoginActivity::class.java.name, started(main).component!!.className)

        Backend.loggedIn(app)
        refreshed("马上评估 立即拿钱")
        button.performClick()
        val assess = started(main)
        assertEquals(AssessmentPhoneActivity::class.java.name, assess.component!!.className)
        // The assessment activity receives its categories in the data extra, and three are
        // expected here.
        assertEquals(3, (assess.getSerializableExtra("data") as ArrayList<*>).size)

        // These are the same answer and apply calls that withOrder makes, so the next refresh
        // finds an applied order.
        ServiceMgr.luService.mobileTesting(mapOf("1" to "12", "2" to "22", "3" to "31"), "serial").execute()
        ServiceMgr.luService.riskManagement().execute()
        refreshed("继续申请")
        button.performClick()
        val steps = started(main)
        assertEquals(EmptyFKActivity::class.java.name, steps.component!!.className)
        assertEquals(allSteps, steps.getSerializableExtra("keys"))

        finishSteps()
        refreshed("评估完成")
        button.performClick()
        assertEquals(ReclycleActivity::class.java.name, started(main).component!!.className)
    }

    /**
     * Stores an ANDROID_ID in the settings before building the activity. The rows load after
     * setup, so it waits until a known option has been laid out before any option is clicked.
     */
    private fun assessment(): AssessmentPhoneActivity {
        Settings.System.putString(app.contentResolver, Settings.System.ANDROID_ID, "a1b2c3d4") // the device's
        val categories = ServiceMgr.luService.assessment("model").execute().body()!!.data.category
        val activity = Robolectric.buildActivity(AssessmentPhoneActivity::class.java, Intent().putExtra("data", categories)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_assessment)
        await { list.withText("进水") != null }
        return activity
    }

    /**
     * Clicks each option, found by its text, in the given order. A missing option throws at !!. A
     * repeated option is clicked again, which is how toggling is checked.
     */
    private fun AssessmentPhoneActivity.choose(vararg options: String) =
            options.forEach { findViewById<View>(R.id.rv_assessment).withText(it)!!.performClick() }

    @Test
    fun assessmentNamesAMissingAnswerThenLeadsToTheRiskStatement() {
        Backend.loggedIn(app)
        val activity = assessment()
        activity.choose("128G", "有划痕")
        activity.findViewById<View>(R.id.bt_commit).performClick()
        assertEquals("请选择功能问题", ShadowToast.getTextOfLatestToast())
        activity.choose("电池老化", "摄像头故障")
        Backend.failing {
            activity.findViewById<View>(R.id.bt_commit).performClick()
            answerDialog("请求失败,请稍候重试")
        }
        activity.findViewById<View>(R.id.bt_commit).performClick()
        // The next activity starts after a background call. Peeking waits for it without consuming
        // it, so started can still read it.
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val petition = started(activity)
        assertEquals(PetitionSellActivity::class.java.name, petition.component!!.className)
        assertEquals("670", petition.getStringExtra("price"))
    }

    @Test
    fun singleChoiceKeepsOneAnswerAndMultipleChoiceToggles() {
        Backend.loggedIn(app)
        val activity = assessment()
        activity.choose("64G", "128G", "电池老化", "摄像头故障", "电池老化")
        val answers = activity.findViewById<RecyclerView>(R.id.rv_assessment).adapter as MyRecyclerViewAdapter
        assertEquals(setOf("12" to "128G"), answers.parseMap[1].third)
        assertEquals(setOf("33" to "摄像头故障"), answers.parseMap[3].third)
    }

    @Test
    fun riskStatementNeedsBothSwitchesThenStartsTheSteps() {
        Backend.loggedIn(app)
        ServiceMgr.luService.mobileTesting(mapOf("1" to "11", "2" to "21", "3" to "31"), "serial").execute()
        val petition = Robolectric.buildActivity(PetitionSellActivity::class.java, Intent().putExtra("price", "800")).setup().get()
        assertEquals("800", petition.findViewById<TextView>(R.id.textView71).text.toString())
        // With only one switch on, the button stays disabled. It is enabled only once both
        // switches are on.
        petition.findViewById<Switch>(R.id.switch1).isChecked = true
        assertFalse(petition.findViewById<View>(R.id.button17).isEnabled)
        petition.findViewById<Switch>(R.id.switch2).isChecked = true
        assertTrue(petition.findViewById<View>(R.id.button17).isEnabled)
        // When the request fails, the progress dialog closes but the activity stays open, so the
        // same tap can be repeated.
        Backend.failing {
            petition.tap(R.id.button17)
            awaitProgressClosed()
        }
        assertFalse(petition.isFinishing)
        petition.tap(R.id.button17)
        await { petition.isFinishing }
        val steps = started(petition)
        assertEquals(EmptyFKActivity::class.java.name, steps.component!!.className)
        assertEquals(allSteps, steps.getSerializableExtra("keys"))
        assertTrue(steps.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        finishSteps()
        // Once every step is done, the risk statement, started here without a price extra,
        // finishes into MainActivity instead of opening the steps.
        val again = Robolectric.buildActivity(PetitionSellActivity::class.java).setup().get()
        again.findViewById<Switch>(R.id.switch1).isChecked = true
        again.findViewById<Switch>(R.id.switch2).isChecked = true
        again.tap(R.id.button17)
        await { again.isFinishing }
        assertEquals(MainActivity::class.java.name, started(again).component!!.className)
    }

    @Test
    fun aFailedStepOrNoStepsLeadBackToMain() {
        app.withOrder()
        val controller = Robolectric.buildActivity(EmptyFKActivity::class.java, Intent().putExtra("keys", allSteps)).setup()
        val flow = controller.get()
        await { shadowOf(flow).peekNextStartedActivityForResult() != null }
        val step = shadowOf(flow).nextStartedActivityForResult
        // The result is delivered between pause and resume, as happens when a started activity
        // returns, so the activity handles it before it resumes.
        controller.pause()
        shadowOf(flow).receiveResult(step.intent, Activity.RESULT_OK, Intent().putExtra(CODE, 1))
        controller.resume()
        assertTrue(flow.isFinishing)
        assertEquals(MainActivity::class.java.name, started(flow).component!!.className)

        Backend.failing {
            val offline = Robolectric.buildActivity(EmptyFKActivity::class.java, Intent().putExtra("keys", allSteps)).setup().get()
            awaitProgressClosed()
            assertTrue(offline.isFinishing)
            assertEquals(MainActivity::class.java.name, started(offline).component!!.className)
        }

        // create() alone is enough, because an empty key list finishes the activity during
        // creation and no server call needs awaiting.
        val empty = Robolectric.buildActivity(EmptyFKActivity::class.java, Intent().putExtra("keys", arrayListOf<Int>())).create().get()
        assertTrue(empty.isFinishing)
        assertEquals(MainActivity::class.java.name, started(empty).component!!.className)
    }

    @Test
    fun personalDataIsCheckedThenSaved() {
        Backend.loggedIn(app) // with no order yet, so the server refuses the data
        val form = Robolectric.buildActivity(UserAcquisitionActivity::class.java).setup().get()
        form.tap(R.id.bt_commit)
        assertEquals("信息录入不完整", ShadowToast.getTextOfLatestToast())
        listOf(R.id.editText14, R.id.editText831, R.id.editText17, R.id.editText18, R.id.editText19, R.id.editText20,
                R.id.editText16, R.id.editText21, R.id.editText22, R.id.editText23).forEach { form.findViewById<EditText>(it).setText("资料") }
        form.tap(R.id.bt_commit)
        assertEquals("请选择婚姻状况", ShadowToast.getTextOfLatestToast())
        // The two radio buttons share a group, so tapping the second unchecks the first.
        form.tap(R.id.radiobutton1)
        form.tap(R.id.radiobutton2)
        assertFalse(form.findViewById<RadioButton>(R.id.radiobutton1).isChecked)
        form.tap(R.id.radioButton21)
        form.tap(R.id.bt_commit)
        awaitProgressClosed()
        // The toast appears after the progress dialog closes, so it is awaited separately.
        await { ShadowToast.getTextOfLatestToast() == "提交失败" }
        Backend.failing {
            form.tap(R.id.bt_commit)
            awaitProgressClosed()
            await { ShadowToast.getTextOfLatestToast() == "请求网络失败" }
        }
        app.withOrder()
        form.tap(R.id.bt_commit)
        await { form.isFinishing }
        assertEquals(0, shadowOf(form).resultIntent.getIntExtra(CODE, -1))
        // Saving this form removes step 6 from the menus the server lists for the order.
        assertFalse(6 in ServiceMgr.luService.riskManagement().execute().body()!!.data!!.menus)
    }

    @Test
    fun bankCardIsCheckedThenSaved() {
        app.withOrder()
        val bank = Robolectric.buildActivity(BankReadActivity::class.java).setup().get()
        bank.tap(R.id.button18)
        await { bank.shows("归属银行不能为空") }
        bank.findViewById<EditText>(R.id.editText12).setText("工商银行")
        bank.findViewById<EditText>(R.id.editText13).setText("1234")
        bank.tap(R.id.button18)
        await { bank.shows("提交失败，请重试！") }
        bank.findViewById<EditText>(R.id.editText13).setText("6222020000000000")
        Backend.failing {
            bank.tap(R.id.button18)
            awaitProgressClosed()
        }
        assertFalse(bank.isFinishing)
        bank.tap(R.id.button18)
        await { bank.isFinishing }
        assertEquals(0, shadowOf(bank).resultIntent.getIntExtra(CODE, -1))
    }

    /**
     * Builds the order list and waits for exactly one row, so the logged-in user must have a
     * single order when this is called.
     */
    private fun orders(): Pair<ReclycleActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(ReclycleActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.reclycle_list)
        await { list.childCount == 1 }
        return activity to list
    }

    /**
     * Reads the status of the first row. Callers use it only after orders() has awaited that row.
     */
    private fun RecyclerView.status() = getChildAt(0).findViewById<TextView>(R.id.textView65).text.toString()

    @Test
    fun recycleOrdersAreListedSignedAndCancelled() {
        val agreement = "用户协议：您同意将评估的手机按评估价回收给本平台，签约后款项将在一个工作日内到账。"
        app.withOrder()
        finishSteps()
        Backend.failing {
            Robolectric.buildActivity(ReclycleActivity::class.java).setup()
            awaitProgressClosed()
        }
        // The list that failed to load above is left aside, and a fresh build lists the order.
        val (_, signing) = orders()
        assertEquals("待签约", signing.status())
        signing.getChildAt(0).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        Backend.failing {
            answerDialog(agreement)
            awaitProgressClosed()
            await { ShadowToast.getTextOfLatestToast() == "请求失败" }
        }
        signing.getChildAt(0).performClick()
        answerDialog(agreement)
        await { signing.status() == "已签约" }

        // withOrder logs in a new user, so the list shows only that user's unfinished order.
        app.withOrder()
        val (_, pending) = orders()
        pending.getChildAt(0).performClick()
        assertEquals("审核中", pending.status())
        // The expected failure toast may already be the latest one, left from the signing step.
        // Waiting for the count to grow by one shows that a new toast has arrived.
        val toasts = ShadowToast.shownToastCount()
        Backend.failing {
            pending.getChildAt(0).findViewById<View>(R.id.button16).performClick()
            awaitProgressClosed()
            await { ShadowToast.shownToastCount() == toasts + 1 }
        }
        assertEquals("请求失败", ShadowToast.getTextOfLatestToast())
        pending.getChildAt(0).findViewById<View>(R.id.button16).performClick()
        await { pending.status() == "已取消" }
    }
}
