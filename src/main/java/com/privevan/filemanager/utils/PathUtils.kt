package com.privevan.filemanager.utils

import java.io.File

/**
 * True when path names one of paths itself; a trailing slash makes no difference.
 */
fun containsPath(paths: List<String>, path: String): Boolean = paths.any { File(it) == File(path) }
