package com.garvimex.eclerk_pharma.data.source.usb

/**
 * The USB stick: found, read and written.
 */
interface UsbService {
    fun findDevice()
    fun readFile(): List<String>?
    fun writeFile(text: String): Boolean
    fun closeDevice()
    fun clearDevice()
}
