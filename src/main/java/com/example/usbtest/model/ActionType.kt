/*
 * Names the QR action that a setting's button starts: cloud login or sensor MAC.
 */
package com.example.usbtest.model

enum class ActionType {
    QrCloud, QrMacAddress
}
