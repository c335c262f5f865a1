/*
 * First reads only the image's size, then picks a power-of-two sample size and decodes at that
 * reduced size. It then scales the bitmap so its longer side is at most MAX_SIDE and writes it as
 * a JPEG at QUALITY into cacheDir/compressed under the source file's name. A later image with the
 * same name overwrites the earlier one.
 */
package cards.baranka.utility.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * Shrinks photos before upload: scales a JPEG down to fit MAX_SIDE and writes it again as a JPEG
 * in the cache folder.
 */
class Compressor(private val context: Context) {

    fun compressToFile(imageFile: File): File {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFile.absolutePath, options)
        // Halving while the picture stays larger than MAX_SIDE keeps decoding cheap.
        var sampleSize = 1
        // Example: for a 5000 px long side, 5000/2 = 2500 is at least 1280, so the sample size
        // becomes 2. Then 5000/4 = 1250 is below 1280, so the loop stops. The bitmap decodes at
        // about 2500 px, and scaling brings it down to 1280.
        while (maxOf(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        // When scale is 1 or more the image already fits, and it is written at its decoded size,
        // never enlarged.
        if (scale < 1f)
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)

        val compressed = File(context.cacheDir, "compressed" + File.separator + imageFile.name)
        // Creates the compressed folder on first use; the FileOutputStream below needs the folder
        // to exist.
        compressed.parentFile?.mkdirs()
        // use closes the stream even when compress throws.
        FileOutputStream(compressed).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return compressed
    }

    companion object {
        private const val MAX_SIDE = 1280
        private const val QUALITY = 80
    }
}
