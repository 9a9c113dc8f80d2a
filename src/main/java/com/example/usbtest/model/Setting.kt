/*
 * Describes one setting: its type, current value, numeric bounds, choices, regex and width. Each
 * of these except name can be changed after construction and starts with a placeholder default.
 */
package com.example.usbtest.model

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class Setting(val name: String, var desc: String, var type: SettingType) {
    var extDesc: String = ""

    var value: String = ""

    var max: Float = 0F
    var min: Float = 0F
    var trueMin: Float = 0F

    var action: ActionType = ActionType.QrCloud
    var default = ""

    var width: Dp = 0.dp
    var regex: Regex = "".toRegex()
    var choiceList: List<String> = listOf("")
    var choiceMap: Map<Int, String> = emptyMap()

}
