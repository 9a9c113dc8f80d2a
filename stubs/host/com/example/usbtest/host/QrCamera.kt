/*
 * Stand-in for the camera side of quickie's scanner screen (the camera is the host's): it answers the
 * scanner that the app started with a result, as quickie's QRScannerActivity would return it, so that
 * the app's ScanQRCode contract parses it.
 */
package com.example.usbtest.host

import android.app.Activity
import android.content.Intent
import io.github.g00fy2.quickie.QRScannerActivity
import org.robolectric.Shadows.shadowOf

object QrCamera {
    /** The scanner screen that the activity started last, or null. */
    fun opened(activity: Activity): Intent? = shadowOf(activity).peekNextStartedActivityForResult()?.intent
        ?.takeIf { it.component?.className == QRScannerActivity::class.java.name }

    fun scan(activity: Activity, raw: String) = answer(activity, Activity.RESULT_OK,
        Intent().putExtra(QRScannerActivity.EXTRA_RESULT_VALUE, raw).putExtra(QRScannerActivity.EXTRA_RESULT_TYPE, 0))

    fun cancel(activity: Activity) = answer(activity, Activity.RESULT_CANCELED, null)

    fun missingPermission(activity: Activity) = answer(activity, QRScannerActivity.RESULT_MISSING_PERMISSION, null)

    fun fail(activity: Activity) = answer(activity, QRScannerActivity.RESULT_ERROR,
        Intent().putExtra(QRScannerActivity.EXTRA_RESULT_EXCEPTION, IllegalStateException("camera")))

    private fun answer(activity: Activity, code: Int, data: Intent?) {
        opened(activity)!!
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        Screen.idle()
    }
}
