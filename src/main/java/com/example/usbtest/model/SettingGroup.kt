package com.example.usbtest.model

class SettingGroup(val groupName: String, var list: List<Setting>) {
    var headSetting: Setting? = null
    var settingGroup: SettingGroup? = null
    var queryList: List<SettingGroup> = arrayListOf()
}
