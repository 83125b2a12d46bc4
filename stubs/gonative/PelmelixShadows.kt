// Stand-in for the native side of the pelmelix Go binding (built by gomobile), which is not here:
// Robolectric shadows of the natives the app reaches, registered in robolectric.properties with
// pelmelix instrumented. The value objects keep their fields in their shadows. ID-card OCR and face
// compare are the work of a server that can't be had and that no served package does, so they are
// plain stand-ins computed from the pictures: the OCR reads a QR code in the picture that carries
// the card's fields under Face++'s keys (a picture without one holds no card), and the compare's
// confidence falls from 100 for the same picture to 0 where the two, shrunk to 16x16 grey, differ
// by half the grey scale on average.
package gonative

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import go.Seq
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import pelmelix.Card
import pelmelix.FPRel
import pelmelix.FaceCompareCallback
import pelmelix.ICORel
import pelmelix.IdCardOcrCallback
import pelmelix.Pelmelix
import pelmelix.Thresholds
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

private val refs = AtomicInteger()

private fun newRef() = Seq.Ref(refs.incrementAndGet())

@Implements(Card::class)
class ShadowCard {
    companion object {
        @JvmStatic @Implementation fun __New() = newRef()
    }

    @get:Implementation @set:Implementation var address: String? = null
    @get:Implementation @set:Implementation var birthday: String? = null
    @get:Implementation @set:Implementation var gender: String? = null
    @get:Implementation @set:Implementation var idCardNum: String? = null
    @get:Implementation @set:Implementation var issued: String? = null
    @get:Implementation @set:Implementation var name: String? = null
    @get:Implementation @set:Implementation var race: String? = null
    @get:Implementation @set:Implementation var side: String? = null
    @get:Implementation @set:Implementation var type: Long = 0
    @get:Implementation @set:Implementation var validDate: String? = null

    /** Face++ gives type 1 to a second-generation ID card. */
    @Implementation fun isIdCard() = type == 1L
}

@Implements(ICORel::class)
class ShadowICORel {
    companion object {
        @JvmStatic @Implementation fun __New() = newRef()
    }

    val cards = mutableListOf<Card>()

    @Implementation fun getCard(i: Long) = cards[i.toInt()]
    @Implementation fun getCardCount() = cards.size.toLong()
    @get:Implementation @set:Implementation var errorMessage: String? = null
    @get:Implementation @set:Implementation var requestId: String? = null
    @get:Implementation @set:Implementation var timeUsed: Long = 0
}

@Implements(FPRel::class)
class ShadowFPRel {
    companion object {
        @JvmStatic @Implementation fun __New() = newRef()
    }

    @get:Implementation @set:Implementation var confidence: Float = 0f
    @get:Implementation @set:Implementation var errorMessage: String? = null
    @get:Implementation @set:Implementation var requestId: String? = null
    @get:Implementation @set:Implementation var thresholds: Thresholds? = null
    @get:Implementation @set:Implementation var timeUsed: Long = 0
}

@Implements(Pelmelix::class)
class ShadowPelmelix {
    companion object {
        @JvmStatic @Implementation fun _init() {}

        @JvmStatic @Implementation
        fun fppIdCardOcr(p: ByteArray?, key: String?, secret: String?, cb: IdCardOcrCallback) {
            val picture = p?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    ?: return cb.icoCallback(null, Pelmelix.IO_ERROR, IOException("the picture can't be read"))
            val rel = ICORel()
            rel.requestId = UUID.randomUUID().toString()
            rel.errorMessage = ""
            qrText(picture)?.let { JsonParser.parseString(it).asJsonObject }?.let { fields ->
                val card = Card()
                card.name = fields.text("name")
                card.gender = fields.text("gender")
                card.idCardNum = fields.text("id_card_number")
                card.birthday = fields.text("birthday")
                card.race = fields.text("race")
                card.address = fields.text("address")
                card.side = fields.text("side")
                card.issued = fields.text("issued_by")
                card.validDate = fields.text("valid_date")
                card.type = fields.get("type")?.asLong ?: 0
                Shadow.extract<ShadowICORel>(rel).cards.add(card)
            }
            cb.icoCallback(rel, Pelmelix.SUCCESS, null)
        }

        @JvmStatic @Implementation
        fun fppFaceCompare(f1: ByteArray?, f2: ByteArray?, key: String?, secret: String?, cb: FaceCompareCallback) {
            val a = grey(f1)
            val b = grey(f2)
            if (a == null || b == null) return cb.fcCallback(null, Pelmelix.IO_ERROR, IOException("a picture can't be read"))
            val difference = a.indices.sumBy { Math.abs(a[it] - b[it]) } / a.size.toFloat()
            val rel = FPRel()
            rel.confidence = 100f * Math.max(0f, 1 - 2 * difference / 255f)
            rel.requestId = UUID.randomUUID().toString()
            rel.errorMessage = ""
            cb.fcCallback(rel, Pelmelix.SUCCESS, null)
        }

        private fun JsonObject.text(key: String) = get(key)?.asString

        private fun qrText(picture: Bitmap): String? {
            val pixels = IntArray(picture.width * picture.height)
            picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
            return try {
                QRCodeReader().decode(image, mapOf(DecodeHintType.CHARACTER_SET to "UTF-8", DecodeHintType.TRY_HARDER to true)).text
            } catch (e: ReaderException) {
                null
            }
        }

        private fun grey(bytes: ByteArray?): IntArray? {
            val picture = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return null
            val small = Bitmap.createScaledBitmap(picture, 16, 16, true)
            return IntArray(256) {
                val pixel = small.getPixel(it % 16, it / 16)
                (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
            }
        }
    }
}
