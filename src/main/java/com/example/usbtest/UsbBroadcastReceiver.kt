/*
 * Turns USB broadcasts into LiveData flags and keeps UsbServiceImpl's device in step with them.
 * Attaching a device calls findDevice, and detaching calls clearDevice and resets the permission
 * flag. When added as a lifecycle observer, it registers itself on the application context at
 * ON_CREATE and unregisters at ON_DESTROY. MainActivity1 also registers it directly with its own
 * filter.
 */
package com.example.usbtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import javax.inject.Inject

class UsbBroadcastReceiver @Inject constructor(
    val usbServiceImpl: UsbServiceImpl
) : BroadcastReceiver(), LifecycleObserver {
    /**
     * This is the same action string that MainActivity1 adds to its filter.
     */
    val ACTION_USB_PERMISSION = "usb_permission"
    /**
     * Values are posted, so observers get them on the main thread, and only the last of several
     * posts made before delivery is seen.
     */
    val isGranted = MutableLiveData<Boolean>()
    val isAttached = MutableLiveData<Boolean>()

    override fun onReceive(context: Context?, intent: Intent?) {
        println("INTENT: ${intent?.action}")
        // Actions not listed here are ignored.
        when (intent!!.action) {
            ACTION_USB_PERMISSION -> {
                // A missing extra counts as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    isGranted.postValue(true)
                    println("GRANTED")
                } else {
                    isGranted.postValue(false)
                }
            }
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                isAttached.postValue(true)
                usbServiceImpl.findDevice()
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                isAttached.postValue(false)
                usbServiceImpl.clearDevice()
                // The grant belonged to the removed device, so it is reset as well.
                isGranted.postValue(false)
            }
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Registered on the application context, so it is not tied to any one activity.
        UsbApp.context.registerReceiver(this, filter)
    }

    fun unregisterReceiver() {
        UsbApp.context.unregisterReceiver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun onCreate() {
        println("onCreate IN RECEIVER")
        registerReceiver()
        // Looks for a device that was already attached before the receiver began listening.
        usbServiceImpl.findDevice()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        unregisterReceiver()
    }


}
