/*
 * Groups settings, with an optional head setting, a linked group, nested groups and a level.
 */
package com.example.usbtest.model

class SettingGroup(val groupName: String, var list: MutableList<Setting>) {
    var headSetting: Setting? = null
    var settingGroup: SettingGroup? = null
    var queryList: MutableList<SettingGroup> = arrayListOf()
    var level: Int = 0
    var isReadFromDevice: Boolean = false
}
