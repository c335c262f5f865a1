/*
 * Prepares picked content URIs for later use and keeps them in view state. Each URI's stream is
 * copied into a temporary file in the app cache. Files whose extension is "jpg" are compressed on
 * the IO dispatcher, and other files are wrapped as they are. The caller gets one Deferred per
 * copied file and must await them. A separate private routine sends coordinates through the
 * repository and passes any failure to handleError.
 */
package cards.baranka.presentation.screens.registration

import android.content.ContentResolver
import android.location.Location
import android.net.Uri
import android.webkit.MimeTypeMap

import cards.baranka.JumpApplication
import cards.baranka.data.repo.MainRepo
import cards.baranka.framework.arch.BaseViewModel
import cards.baranka.framework.arch.handleError
import cards.baranka.utility.compressor.Compressor

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.log

class RegistrationViewModel(val mainRepo: MainRepo) : BaseViewModel<RegistrationViewState>(RegistrationViewState()) {

	private fun sendLocationToServer(location: Location) {
		scope.launch {
			withContext(Dispatchers.IO) {
				// Coordinates go as strings from Double.toString, so 55.75 becomes "55.75".
				val res = mainRepo.updateLocationData(location.latitude.toString(), location.longitude.toString())
				val error = res.exceptionOrNull()
				if (error != null) {
					// The error is handled on the Main dispatcher, not on the IO thread that made
					// the request.
					withContext(Dispatchers.Main) {
						handleError(error)
					}
				}
			}
		}
	}

	/**
	 * The list keeps the order of uriList but leaves out URIs that could not be copied, so it can
	 * be shorter than the input.
	 */
	fun processActivityResult(uriList: List<Uri>, contentResolver: ContentResolver): MutableList<Deferred<File>> {
		val compressorFlowables: MutableList<Deferred<File>> = mutableListOf()
		log(this, "urilist processActivityResult ${uriList.size} $uriList")
		uriList.forEach { uri ->
			val extension = contentResolver.getType(uri)?.let { type -> MimeTypeMap.getSingleton().getExtensionFromMimeType(type) }
			// Only this file's name is used, and only as a required condition below. The file
			// itself is replaced by the cache copy.
			var fileFromUri: File? = File(uri.path)
			val fileFromUriName = fileFromUri?.name
			try {
				val inputStream = contentResolver.openInputStream(uri)
				if (inputStream == null) {
					fileFromUri = null
				}
				else {
					fileFromUri = File.createTempFile("jumper", ".$extension", JumpApplication.instance.cacheDir)
					fileFromUri.writeFully(inputStream)
				}
			} catch (e: IOException) {
				// On a failed copy, any partial temp file is deleted and this URI is skipped.
				log(this, e)
				fileFromUri?.delete()
				fileFromUri = null
			}
			if (fileFromUri != null && fileFromUriName != null) {
				// Only the exact extension "jpg" is compressed. A "png" file, for example, is
				// passed on unchanged.
				if (extension == "jpg") {
					compressorFlowables.add(compressToFile(fileFromUri))
				}
				else {
					// This wraps a file that is already finished, so the caller can await every
					// entry the same way.
					compressorFlowables.add(
							scope.async { fileFromUri!! }
					)
				}
			}
		}
		log(this, "urilist compressorFlowables ${compressorFlowables.size} ")
		return compressorFlowables
	}

	private fun compressToFile(file: File): Deferred<File> = scope.async(Dispatchers.IO) { Compressor(JumpApplication.instance).compressToFile(file) }

	fun addNewResultToState(uriList: List<Uri>) {
		// New URIs are appended to the existing ones rather than replacing them.
		state.uris.addAll(uriList)
	}
}

/**
 * Copies in 4096-byte chunks until read returns -1. Both streams are closed in finally, so the
 * caller's input stream is consumed and closed even when the copy fails.
 */
private fun File.writeFully(from: InputStream) {
    var outStream: OutputStream? = null

    val buf = ByteArray(4096)
    var len: Int
    try {
        outStream = FileOutputStream(this)

        // The loop writes only len bytes from each read, because the last chunk can be partial.
        // For example, 5000 bytes are written as 4096 and then 904.
        while (from.read(buf).also { len = it } != -1) {
            outStream.write(buf, 0, len)
        }
    } finally {
        from.close()
        outStream?.close()
    }
}
