/*
 * Turns paths under the primary storage's Android/data and Android/obb into external storage
 * provider URIs, and lists a directory as FileWrapper entries. The two functions are independent.
 * Remapping also writes SafRootHolder.volumeLabel.
 */
package com.example.usbtest.filesystem

import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import com.privevan.filemanager.filesystem.SafRootHolder
import com.privevan.filemanager.utils.containsPath
import com.example.usbtest.UsbApp
import java.io.File

object PathMapper {

	private const val COM_ANDROID_EXTERNALSTORAGE_DOCUMENTS = "com.android.externalstorage.documents"
	private const val STORAGE_PRIMARY = "primary"

	@JvmField
	val ANDROID_DATA_DIRS = arrayOf("Android/data", "Android/obb")

	/**
	 * Absolute paths of [ANDROID_DATA_DIRS] on the primary external storage.
	 */
	@JvmField
	val ANDROID_DEVICE_DATA_DIRS: List<String> =
		ANDROID_DATA_DIRS.map { File(Environment.getExternalStorageDirectory(), it).absolutePath }


	@JvmStatic
	fun remapPathForApi30OrAbove(path: String, openDocumentTree: Boolean = false): String {
		val androidDeviceDataDir = ANDROID_DEVICE_DATA_DIRS
		return when {
			// On API 29 or lower, or when containsPath holds for these dirs, the path is returned
			// unchanged.
			containsPath(androidDeviceDataDir, path) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q -> path
			else ->
				when {
					androidDeviceDataDir.isEmpty() -> path
					else -> {
						// Only a path that starts with one of these dirs and is not that dir
						// itself is remapped. The first match returns, and anything else falls
						// through to the unchanged path.
						for (each in androidDeviceDataDir) {
							if (path.startsWith(each) && path != each) {
								val root = Environment.getExternalStorageDirectory().absolutePath

								// E.g. with root /storage/emulated/0 and path
								// /storage/emulated/0/Android/data/x, substringAfter leaves
								// /Android/data/x and substring(1) drops the slash, so documentId
								// is primary:Android/data/x.
								val safStylePath = path.substringAfter(root).substring(1)
								val documentId = "$STORAGE_PRIMARY:$safStylePath"
								SafRootHolder.volumeLabel = STORAGE_PRIMARY
								return if (openDocumentTree)
									DocumentsContract.buildDocumentUri(
										COM_ANDROID_EXTERNALSTORAGE_DOCUMENTS,
										documentId
									).toString()
								else
									DocumentsContract.buildTreeDocumentUri(
										COM_ANDROID_EXTERNALSTORAGE_DOCUMENTS,
										documentId
									).toString()
							}
						}

						path
					}
				}
		}
	}

	fun getFilesList(path: String, showHidden: Boolean): ArrayList<FileWrapper> {
		val file = File(path)
		val arrayList = ArrayList<FileWrapper>()
		// A missing path or a plain file yields an empty list.
		if (!file.exists() || !file.isDirectory) return arrayList
		val files: Array<out File>? = file.listFiles()
		if (files != null) {
			for (currentFile in files) {
				// Directories get size 0 rather than their length.
				val longSize = if (!currentFile.isDirectory) currentFile.length() else 0L
				val f = FileWrapper(
					currentFile.path,
					currentFile.lastModified(),
					longSize,
					currentFile.isDirectory
				)
				f.name = currentFile.name
				f.mode = OpenMode.FILE
				if (showHidden) {
					arrayList.add(f)
				} else {
					if (!currentFile.isHidden) {
						arrayList.add(f)
					}
				}
			}
		} else {
			// A null listing is logged and shown as a toast, and an empty list is returned.
			println("Error listing files at [$path]. Access permission denied?")
			Toast.makeText(UsbApp.getContext(), "PERMISSION DENIED", Toast.LENGTH_LONG).show()
		}
		return arrayList

	}
}
