/*
 * Holds one file listing entry; mode and fullUri must be assigned before they are read.
 */
package com.example.usbtest.filesystem

import android.net.Uri

class FileWrapper(
	val path: String,
	val lastModified: Long,
	val size: Long,
	val isDirectory: Boolean
) {
	var name: String? = ""
	lateinit var mode: OpenMode
	lateinit var fullUri: Uri

}
