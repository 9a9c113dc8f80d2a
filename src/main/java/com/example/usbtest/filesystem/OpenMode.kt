/*
 * Marks whether a file entry is a plain file or an entry in the OTG document tree.
 */
package com.example.usbtest.filesystem

enum class OpenMode {
    FILE, OTG
}
