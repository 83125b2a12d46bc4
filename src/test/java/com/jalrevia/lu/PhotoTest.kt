/*
 * Drives the app's photo screens under Robolectric: the camera screen on its own, both sides of
 * the ID card, the face photo, the real-person check opened from the page bridge, and the whole
 * verification flow from the home button. Each picture is a JPEG in the cache folder whose path
 * goes into the system property lu.camera.image, which the camera view reads when a snapshot is
 * taken. photograph takes the caller's pending request, builds the camera screen from it, clicks
 * the shutter and hands the result back to the caller. The property is cleared after each test and
 * FileProvider's cache before it, and results arrive after the click, so every check waits with
 * await.
 */
package com.jalrevia.lu

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalrevia.lu.baiqishi.RiskControlActivity
import com.jalrevia.lu.widget.AppApi
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PhotoTest {
    /**
     * Application context whose cache folder holds every picture; its content resolver reads the
     * cropped output back.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Front-side fields that picture turns into JSON inside the QR code; the mix of String and Int
     * values is why picture takes Map<String, Any>.
     */
    private val front = mapOf("name" to "张三", "gender" to "男", "race" to "汉", "birthday" to "1990-01-01",
            "id_card_number" to "110101199001011234", "address" to "北京市东城区", "side" to "front", "type" to 1)
    /**
     * Back-side fields; their side value "back" is what makes the front button refuse them in
     * theWrongSideOrNoCardIsRefused.
     */
    private val back = mapOf("issued_by" to "北京市公安局", "valid_date" to "2010.01.01-2030.01.01", "side" to "back", "type" to 1)

    /** FileProvider keeps each authority's folders in a static cache, and each test has new ones. */
    @Before
    fun newCacheFolder() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun noCameraPicture() {
        // With the property cleared, a snapshot in a later test falls back to the camera view's
        // plain grey frame and not to a file left over from this test.
        System.clearProperty("lu.camera.image")
    }

    /** What the camera sees: a QR code carrying [fields] on white, or [color] alone, as a JPEG file. */
    private fun picture(fields: Map<String, Any>?, color: Int = Color.WHITE): File {
        // The QR code is 300x300 and drawn at (250, 150), which centres it: (800 - 300) / 2 = 250
        // and (600 - 300) / 2 = 150.
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        if (fields != null) {
            // The UTF-8 hint keeps the non-Latin field values intact when the code is encoded and
            // later decoded from the photo.
            val code = QRCodeWriter().encode(Gson().toJson(fields), BarcodeFormat.QR_CODE, 300, 300,
                    mapOf(com.google.zxing.EncodeHintType.CHARACTER_SET to "UTF-8"))
            // A set module in the BitMatrix is dark, so it becomes a black pixel and every other
            // module becomes white.
            for (x in 0 until 300) for (y in 0 until 300) bitmap.setPixel(250 + x, 150 + y, if (code[x, y]) Color.BLACK else Color.WHITE)
        }
        // createTempFile gives each picture its own name, so a test that makes several pictures
        // never overwrites an earlier one.
        val file = File.createTempFile("camera", ".jpg", app.cacheDir)
        // JPEG is lossy, which is why the colour checks in these tests use ranges and not exact
        // values.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    /** Answers the camera screen that [caller] opened with a snapshot of [seen]. */
    private fun photograph(caller: Activity, seen: File) {
        // Reading nextStartedActivityForResult consumes the request, so each photograph call
        // answers exactly one camera screen that the caller started.
        val request = shadowOf(caller).nextStartedActivityForResult
        assertEquals(TakePhotoActivity::class.java.name, request.intent.component!!.className)
        // Must be set before the shutter click, because the camera view reads the property at the
        // moment it takes the snapshot.
        System.setProperty("lu.camera.image", seen.path)
        val camera = Robolectric.buildActivity(TakePhotoActivity::class.java, request.intent).setup().get()
        camera.findViewById<View>(R.id.imageView13).performClick()
        // The snapshot reaches the camera screen's listener through a posted runnable, so the
        // screen finishes only after the looper has run.
        await { camera.isFinishing }
        // The caller's original intent goes back with the result so that its result handler
        // matches the request code it used.
        shadowOf(caller).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The default intent only tells the screen which side it is on; the flow test passes the
     * intent the flow itself started, so the extras and request code stay the flow's.
     */
    private fun idCard(isFront: Boolean, seen: File, intent: Intent = Intent().putExtra("isIdCardFront", isFront)): IDCardAuthActivity {
        val screen = Robolectric.buildActivity(IDCardAuthActivity::class.java, intent).setup().get()
        // button10 opens the camera for the front side and button15 for the back.
        screen.tap(if (isFront) R.id.button10 else R.id.button15)
        photograph(screen, seen)
        return screen
    }

    /** Runs [block] while the picture behind [uri], in the cache folder, can't be read. */
    private fun unreadable(uri: Uri, block: () -> Unit) {
        // This assumes the URI's last path segment is a file name directly inside the cache
        // folder.
        val file = File(app.cacheDir, uri.lastPathSegment!!)
        val away = File(app.cacheDir, "away.jpg")
        // Renaming the file makes the upload fail to read it, and the assertion stops the test if
        // the file was not where the URI points.
        assertTrue(file.renameTo(away))
        try {
            block()
        } finally {
            // Runs in finally so the picture is back in place even when block throws, and the
            // retry that follows can upload it.
            away.renameTo(file)
        }
    }

    private fun uploaded(screen: Activity) {
        await { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // CODE defaults to -1 here, so a result intent without the extra fails just as a nonzero
        // code does.
        assertEquals(0, shadowOf(screen).resultIntent.getIntExtra(CODE, -1))
    }

    @Test
    fun snapshotIsCroppedToItsCentreAndWrittenToTheUri() {
        val seen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        seen.eraseColor(Color.WHITE)
        // A 200x200 green square centred in the 800x600 frame.
        for (x in 300 until 500) for (y in 200 until 400) seen.setPixel(x, y, Color.GREEN)
        val file = File(app.cacheDir, "seen.jpg")
        file.outputStream().use { seen.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        System.setProperty("lu.camera.image", file.path)
        val output = FileProvider.getUriForFile(app, "info.breezes.os.lu.yi41huigou.provider", File(app.cacheDir, "out.jpg"))
        // The output URI travels as the intent's data, and TIPS is the text the screen shows in
        // tipText.
        val camera = Robolectric.buildActivity(TakePhotoActivity::class.java, Intent().setData(output).putExtra(TIPS, "对准")).setup().get()
        assertEquals("对准", camera.text(R.id.tipText))
        camera.tap(R.id.imageView13)
        await { camera.isFinishing }
        assertEquals(output, shadowOf(camera).resultIntent.data)
        val taken = app.contentResolver.openInputStream(output)!!.use { BitmapFactory.decodeStream(it) }
        // 560x420 is 70% of 800x600; the crop starts at (120, 90), so the green square falls at x
        // 180..380 and y 110..310 and the point (280, 210) lies inside it.
        assertEquals(560, taken.width)
        assertEquals(420, taken.height)
        assertTrue(Color.green(taken.getPixel(280, 210)) > 200 && Color.red(taken.getPixel(280, 210)) < 60)
        // ORing in 0x0f0f0f lets each channel lose its low four bits to JPEG and still count as
        // white; (5, 5) maps to (125, 95) in the snapshot, outside the square.
        assertEquals(Color.WHITE, taken.getPixel(5, 5) or 0x0f0f0f)
    }

    @Test
    fun idCardSidesAreReadShownAndUploaded() {
        app.withOrder()
        val frontScreen = idCard(true, picture(front))
        // The name appears only after the screen has decoded the QR code in the photo, so this
        // waits for that decoding to finish.
        await { frontScreen.text(R.id.textView44) == "张三" }
        assertEquals("110101199001011234", frontScreen.text(R.id.textView52))
        // While the front picture is missing, submitting must close the progress dialog and show
        // the failure message; the tap after the block repeats the upload with the file back in
        // place.
        unreadable(frontScreen.idCardFront!!) {
            frontScreen.tap(R.id.button12)
            awaitProgressClosed()
            await { frontScreen.shows("提交失败，请重试！") }
        }
        frontScreen.tap(R.id.button12)
        uploaded(frontScreen)

        // The back side uses its own views: button14 submits, and textView54 and textView56 show
        // the issuing office and validity.
        val backScreen = idCard(false, picture(back))
        await { backScreen.text(R.id.textView54) == "北京市公安局" }
        assertEquals("2010.01.01-2030.01.01", backScreen.text(R.id.textView56))
        backScreen.tap(R.id.button14)
        uploaded(backScreen)
    }

    @Test
    fun theWrongSideOrNoCardIsRefused() {
        app.withOrder()
        // Back-side fields shown to the front button are refused with the failure message, and the
        // camera button stays visible so the user can retake.
        val wrongSide = idCard(true, picture(back))
        await { wrongSide.shows("验证失败，请重新选择") }
        assertEquals(View.VISIBLE, wrongSide.findViewById<View>(R.id.button10).visibility)
        // A plain white picture holds no QR code at all, and the back side refuses it the same
        // way.
        val noCard = idCard(false, picture(null))
        await { noCard.shows("验证失败，请重新选择") }
        assertEquals(View.VISIBLE, noCard.findViewById<View>(R.id.button15).visibility)
    }

    @Test
    fun facePhotoIsTakenAndUploaded() {
        app.withOrder()
        val face = Robolectric.buildActivity(FaceRecognitionActivity::class.java).setup().get()
        face.tap(R.id.button17)
        // A plain skin-coloured frame with no code; the face screen is expected to accept it and
        // swap the camera button for the upload button.
        photograph(face, picture(null, Color.rgb(230, 190, 160)))
        await { face.findViewById<View>(R.id.button14).visibility == View.VISIBLE }
        assertEquals(View.GONE, face.findViewById<View>(R.id.button17).visibility)
        unreadable(face.photoUri!!) {
            face.tap(R.id.button14)
            // With the photo missing, the upload failure comes up as a dialog that answerDialog
            // must find and dismiss.
            answerDialog("请求失败,请稍候重试")
        }
        face.tap(R.id.button14)
        uploaded(face)
    }

    /**
     * Calls the bridge method as the page would, then builds the screen from the intent that the
     * page's activity started.
     */
    private fun humanVerify(page: WebActivity): HumanVerifyActivity {
        (shadowOf(page.webView).getJavascriptInterface("TmApp") as AppApi).startHumanVerify()
        return Robolectric.buildActivity(HumanVerifyActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    }

    @Test
    fun realPersonCheckComparesTheFaceAndTellsThePage() {
        val page = openPage().get()
        Backend.loggedIn(page)
        val verify = humanVerify(page)
        val card = picture(front)
        verify.tap(R.id.imageView3)
        // The same file serves as the card's front here and as the face at imageView4, so the
        // compared pictures are alike and confidence climbs past 90.
        photograph(verify, card)
        await { verify.idCard != null }
        verify.tap(R.id.imageView18)
        photograph(verify, picture(back))
        await { verify.idcardBack != null }
        verify.tap(R.id.imageView4)
        photograph(verify, card)
        await { verify.confidence > 90 }
        verify.tap(R.id.button5)
        // Only after the success dialog is answered does the screen finish and report to the page.
        answerDialog("提交成功")
        assertTrue(verify.isFinishing)
        // The page hears of success through onRiskCallback with the tag SMRZ and the same message
        // as the dialog.
        await { shadowOf(page.webView).lastEvaluatedJavascript?.contains("onRiskCallback(true,\"SMRZ\",\"提交成功\")") == true }
    }

    @Test
    fun aMissingPictureOrAFailedCompareStopsTheCheck() {
        val page = openPage().get()
        Backend.loggedIn(page)
        val verify = humanVerify(page)
        // Taking the face first is refused until a card picture is there.
        verify.tap(R.id.imageView4)
        await { verify.shows("请选择身份证照片") }
        val card = picture(front)
        verify.tap(R.id.imageView3)
        photograph(verify, card)
        await { verify.idCard != null }
        verify.tap(R.id.button5)
        await { verify.shows("请完成人脸识别") }
        verify.tap(R.id.imageView4)
        // An all-black frame compares at 0.0, a value that appears in the failure message and in
        // confidence.
        photograph(verify, picture(null, Color.BLACK))
        await { verify.shows("验证失败，请重新验证(0.0)") }
        assertEquals(0f, verify.confidence)

        // a face that matches, but no picture of the card's back
        verify.tap(R.id.imageView4)
        photograph(verify, card)
        await { verify.confidence > 90 }
        verify.tap(R.id.button5)
        // Without the back picture, submitting leaves the button enabled and opens no dialog, so
        // nothing was sent.
        assertTrue(verify.findViewById<View>(R.id.button5).isEnabled)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** The verification flow as a new user meets it, from the home button, in one pass. */
    @Test
    fun verificationFlowCompletesInOnePassForANewUser() {
        app.withOrder()
        // Counts taken before the flow starts, so the checks at the end compare only the calls the
        // flow made.
        val reloads = Backend.said("user/getUserInfo -> 1 ")
        val notices = Backend.said("order/NoticeAuth -> 1 ")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = main.findViewById<Button>(R.id.button9)
        // The button reads this only once user info has loaded, so clicking earlier could take
        // another path.
        await { button.text.toString() == "继续申请" }
        button.performClick()
        val controller = Robolectric.buildActivity(EmptyFKActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        val flow = controller.get()
        /** The next step opens [screen] as the request for its place in the list; [run] answers it, else CODE 0 does. */
        fun step(index: Int, screen: Class<*>, run: ((Intent) -> Activity)? = null) {
            await { shadowOf(flow).peekNextStartedActivityForResult() != null }
            val request = shadowOf(flow).nextStartedActivityForResult
            assertEquals(screen.name, request.intent.component!!.className)
            // The flow numbers its steps, and each screen's request code is its index in the list.
            assertEquals(index, request.requestCode)
            // A step without run is answered with RESULT_OK and CODE 0, as uploaded expects of a
            // screen that succeeded.
            val done = run?.invoke(request.intent)?.apply { await { isFinishing } }
            // Pausing before the result and resuming after it matches a device returning from the
            // step's screen, so what the flow does on resume runs after it holds the result.
            controller.pause()
            shadowOf(flow).receiveResult(request.intent, done?.let { shadowOf(it).resultCode } ?: Activity.RESULT_OK,
                    done?.let { shadowOf(it).resultIntent } ?: Intent().putExtra(CODE, 0))
            controller.resume()
        }
        step(0, IDCardAuthActivity::class.java) {
            idCard(true, picture(front), it).apply { await { text(R.id.textView44) == "张三" }; tap(R.id.button12) }
        }
        step(1, IDCardAuthActivity::class.java) {
            idCard(false, picture(back), it).apply { await { text(R.id.textView54) == "北京市公安局" }; tap(R.id.button14) }
        }
        // The two targets come in this order, at request codes 2 and 3, and each
        // RiskControlActivity must receive its own target in TARGET.
        listOf("yunyingshang", "zhifubao").forEachIndexed { i, target ->
            step(2 + i, RiskControlActivity::class.java) {
                assertEquals(target, it.getStringExtra(TARGET))
                Robolectric.buildActivity(RiskControlActivity::class.java, it).setup().get()
            }
        }
        step(4, UserAcquisitionActivity::class.java)
        step(5, FaceRecognitionActivity::class.java)
        step(6, BankReadActivity::class.java)
        await { flow.isFinishing }
        // Once the last step reports success, the flow finishes and opens ReclycleActivity.
        assertEquals(ReclycleActivity::class.java.name, shadowOf(flow).nextStartedActivity.component!!.className)
        // The flow reloads user info exactly four times during its steps.
        assertEquals(reloads + 4, Backend.said("user/getUserInfo -> 1 "))
        // The two NoticeAuth calls may land after the flow finishes, so this one is awaited rather
        // than asserted.
        await { Backend.said("order/NoticeAuth -> 1 ") == notices + 2 }
    }
}
