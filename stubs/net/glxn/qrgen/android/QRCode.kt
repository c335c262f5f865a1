// Stand-in for QRGen's Android QRCode (not served): QRCode.from(text).withSize(w, h).bitmap() draws
// the QR code that zxing core encodes, black on white (without withSize, at the code's own size).
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

class QRCode private constructor(private val text: String?) {
    private var width = 0
    private var height = 0

    fun withSize(width: Int, height: Int): QRCode {
        this.width = width
        this.height = height
        return this
    }

    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        @JvmStatic
        fun from(text: String?): QRCode = QRCode(text)
    }
}
