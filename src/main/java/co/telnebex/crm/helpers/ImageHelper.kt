package co.telnebex.crm.helpers

import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream

object ImageHelper {

    /**
     * The image as JPEG, in Base64 text on one line.
     */
    fun encodeImage(bitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}
