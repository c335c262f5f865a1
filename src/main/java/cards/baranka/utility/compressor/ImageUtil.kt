/*
 * Turns a picked uri into a display file name: the provider's DISPLAY_NAME when the query gives
 * one, otherwise the path's last segment.
 */
package cards.baranka.utility.compressor

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

object ImageUtil {
    /**
     * The name the providing app shows for the file, else the last segment of its path; "" for no
     * uri.
     */
    fun getFileName(uri: Uri?, context: Context): String {
        if (uri == null) return ""
        // use closes the cursor. The return inside let leaves getFileName at once with the name,
        // so the fallback runs only for a null cursor, an empty cursor or a null name.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
        }
        return uri.lastPathSegment ?: ""
    }
}
