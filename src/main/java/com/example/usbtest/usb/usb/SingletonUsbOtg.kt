package com.example.usbtest.usb.usb

import android.net.Uri

/**
 * Holds the root of the document tree that the user picked, for every "otg:/" path.
 */
class SingletonUsbOtg private constructor() {
    var usbOtgRoot: Uri? = null

    companion object {
        private val instance = SingletonUsbOtg()

        @JvmStatic
        fun getInstance() = instance
    }
}
