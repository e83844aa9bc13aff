package au.com.aldafen.sharedliberaray

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Images between the older database's bytes and the Base64 PNG strings the documents keep. */
object DbBitmapUtility {

    /** The image in these bytes; null when they are no image. */
    fun getImage(image: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(image, 0, image.size)

    /** As getImage, but null also when decoding fails with an exception. */
    fun tryGetImage(image: ByteArray): Bitmap? = try {
        getImage(image)
    } catch (e: Exception) {
        null
    }

    /** The image as a Base64 PNG; null when there is no image or it cannot be compressed. */
    fun encodeImage(image: Bitmap?): String? {
        if (image == null) return null
        val stream = ByteArrayOutputStream()
        if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) return null
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
