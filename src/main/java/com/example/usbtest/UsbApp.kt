package com.example.usbtest

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class UsbApp : Hilt_UsbApp() {

    override fun onCreate() {
        // Set first, so the singletons that Hilt builds can read it.
        context = this
        super.onCreate()
    }

    companion object {
        lateinit var context: Context

        @JvmName("appContext")
        fun getContext(): Context = context
    }
}
