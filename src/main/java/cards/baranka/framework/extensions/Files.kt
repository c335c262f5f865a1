/*
 * Creates image files in app-specific external storage, which needs no storage permission.
 */
package cards.baranka.framework.extensions

import android.os.Environment
import cards.baranka.JumpApplication
import java.io.File
import java.io.IOException

/**
 * A new, uniquely named .jpg in the app's external pictures folder for the camera to write into,
 * or null when it cannot be created.
 */
fun createImageFile(): File? {
    // getExternalFilesDir can return null when shared storage is unavailable; createTempFile then
    // falls back to the system temp directory.
    val storageDir = JumpApplication.applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    return try {
        File.createTempFile("JPEG_", ".jpg", storageDir)
    } catch (e: IOException) {
        null
    }
}
