package com.jalrevia.lu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.jalrevia.lu.service.ICORel
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start, as a device runs it, against the stand-in backend: the splash for 3 s, then
 * MainActivity on the home tab filled from the backend. It prints the activity shown and saves
 * the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashLeadsToTheHomeTabFilledFromTheBackend() {
        Backend.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("Showing: ${main.javaClass.name}")
        assertEquals(R.id.navigation_home, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        val home = main.supportFragmentManager.findFragmentByTag("first")!!.view!!
        await {
            home.findViewById<TextView>(R.id.textView36).text.toString() == "￥800" &&
                    (home.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager).adapter!!.count == 2 &&
                    home.findViewById<TextView>(R.id.textView30).visibility == View.VISIBLE
        }
        assertEquals("马上评估 立即拿钱", home.findViewById<Button>(R.id.button9).text.toString())
        val pager = home.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager
        await { (pager.getChildAt(0) as ImageView).drawable != null }
        // The banner plays itself, and each turn of its pages moves the broadcast line on. A page
        // reports its scrolling while it is drawn, and Robolectric draws no frames: the test draws
        // them, 100 ms apart, as a device would.
        val screen = main.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val line = home.findViewById<TextView>(R.id.textView30)
        fun nextFrame(): String {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            screen.draw(Canvas(bitmap))
            return line.text.toString()
        }
        await { nextFrame().isNotEmpty() }
        val first = line.text.toString()
        await { nextFrame().let { it.isNotEmpty() && it != first } }

        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The start logs the Go structs of the OCR model, whose issuing authority is text. */
    @Test
    fun issuingAuthorityIsTextInTheGoStructsAndTheOcrModel() {
        assertTrue(ShadowLog.getLogsForTag("K2G").single().msg.contains("Issued String`json:\"issued_by\"`"))
        val back = Gson().fromJson("""{"cards":[{"side":"back","issued_by":"北京市公安局"}]}""", ICORel::class.java)
        assertEquals("北京市公安局", back.cards[0].issued)
    }
}
