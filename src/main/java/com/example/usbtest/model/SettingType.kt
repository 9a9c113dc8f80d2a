/*
 * Enumerates the kinds of setting held in Setting.type.
 */
package com.example.usbtest.model

enum class SettingType {
    String, Boolean, Float, Integer, Choice, ReadOnly, Header, IP, Button, Map,
    Switch, Text, DateTime, Number, ASC, MAC
}
