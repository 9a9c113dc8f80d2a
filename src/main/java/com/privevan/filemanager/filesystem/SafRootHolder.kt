/*
 * Holds a picked storage tree's root URI and volume label for the whole process. Both stay null
 * until set.
 */
package com.privevan.filemanager.filesystem

import android.net.Uri

object SafRootHolder {
    @JvmStatic
    var uriRoot: Uri? = null

    @JvmStatic
    var volumeLabel: String? = null

}
