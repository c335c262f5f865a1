package cards.baranka.presentation.screens.registration

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

private fun writeFully(to: File, from: InputStream) {
    var outStream: OutputStream? = null

    val buf = ByteArray(4096)
    var len: Int
    try {
        outStream = FileOutputStream(to)

        while (from.read(buf).also { len = it } != -1) {
            outStream.write(buf, 0, len)
        }
    } finally {
        // Closes the caller's input stream too, even when opening or writing the file fails.
        from.close()
        outStream?.close()
    }
}
