package com.example.usbtest.utils

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.filesystem.OpenMode
import com.example.usbtest.usb.usb.SingletonUsbOtg

/**
 * Walks the document tree picked by the user (SingletonUsbOtg's usbOtgRoot) by "otg:/a/b" paths.
 */
object OTGUtil {

    /**
     * Hands each entry of the folder at path to onFound, with its "otg:/" path and its document URI.
     */
    fun getDocumentFiles(path: String, context: Context, onFound: (FileWrapper) -> Unit) {
        val dir = getDocumentFile(path, context, false) ?: return
        for (file in dir.listFiles()) {
            onFound(FileWrapper("${path.trimEnd('/')}/${file.name}", file.lastModified(), file.length(), file.isDirectory).apply {
                name = file.name
                mode = OpenMode.OTG
                fullUri = file.uri
            })
        }
    }

    /**
     * The document at path, or null when a part is missing; with createRecursive, missing folders
     * are made on the way.
     */
    fun getDocumentFile(path: String, context: Context, createRecursive: Boolean): DocumentFile? {
        var doc = DocumentFile.fromTreeUri(context, SingletonUsbOtg.getInstance().usbOtgRoot ?: return null)
        for (part in path.removePrefix("otg:").split('/').filter { it.isNotEmpty() }) {
            doc = doc?.findFile(part) ?: if (createRecursive) doc?.createDirectory(part) else null
        }
        return doc
    }
}
