/*
 * Draws one settings row inside a ConstraintLayout: an empty spacer text at the top, the setting's
 * description below it, and at the right end a control chosen by the setting's type, vertically
 * aligned with the description. Text fields, the choice menu and the switch read their shown value
 * from valueState and write edits back to both it and setting.value. Typed values are also saved
 * and logged through the activity. ipSwitchState links the NTP_USE switch to whether IP fields can
 * be edited, and expandedState holds whether the choice menu is open. Each composition resets the
 * constraint scope and, if its helpers changed, reports that through onHelpersChanged after
 * composition.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.example.usbtest.model.ActionType
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType

/**
 * Instances are called as a composable through invoke. The three MutableState arguments belong to
 * the caller and are only read or written here.
 */
class ConstraintLayoutContent(
    val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged : () -> Unit,
    private val activity: MainActivity,
    private val setting: Setting,
    private val expandedState: MutableState<Boolean>,
    private val valueState: MutableState<String>,
    private val ipSwitchState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Written at the start of every composition of this content, before any constraint is set
        // up.
        contentTracker.value = Unit
        // Kept from before reset so the check at the end can tell whether this pass built
        // different helpers than the last one.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()
        val (spacerRef, descriptionRef, controlRef) = scope.createRefs()
        // Used by every control branch: the control's top and bottom are linked to the
        // description's, which centres it on that line, and its end is linked to the parent's end.
        val modifier = with(scope) {
            Modifier.constrainAs(controlRef) {
                top.linkTo(descriptionRef.top)
                bottom.linkTo(descriptionRef.bottom)
                end.linkTo(parent.end)
            }
        }
        // The empty spacer text only reserves one line of height at this font size above the
        // description.
        val fontSize = activity.getDpTextUnit(10)
        Text(
            text = "",
            modifier = with(scope) {
                Modifier.constrainAs(spacerRef) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
            },
            fontSize = fontSize
        )
        val text = setting.desc
        // Header rows show black text and get no control; every other type shows a gray
        // description.
        val color = if (setting.type != SettingType.Header) Color.Gray else Color.Black
        val descFontSize = activity.getDpTextUnit(14)
        Text(
            text = text,
            modifier = with(scope) {
                Modifier.constrainAs(descriptionRef) {
                    top.linkTo(spacerRef.bottom)
                    start.linkTo(parent.start)
                }
            }
                .padding(bottom = 5.dp),
            color = color,
            fontSize = descFontSize
        )
        when (setting.type) {
            SettingType.Integer,
            SettingType.Float,
            SettingType.IP,
            SettingType.String,
                -> {
                val value = valueState.value

                // For example, an IP field is 100.dp even if it sets a width, and a String setting
                // whose width is 0.dp gets 75.dp.
                val width = when {
                    setting.type == SettingType.IP -> 100.dp
                    setting.width != 0.dp -> setting.width
                    else -> 75.dp
                }
                // While the IP switch is on, IP fields are disabled and gray except PING_IP.
                val enabled = (if (setting.type != SettingType.IP) true
                else setting.name == "PING_IP" || !ipSwitchState.value)
                // Right-aligned so the value ends at the row's edge; gray marks a disabled IP
                // field.
                val textStyle = TextStyle.Default.copy(
                    color = if (enabled) Color.Black else Color.Gray,
                    fontSize = activity.getDpTextUnit(14),
                    textAlign = TextAlign.End
                )
                val keyboard = when (setting.type) {
                    SettingType.Integer -> {
                        // Only NTP_TZHOUR gets the Uri keyboard. Every other integer gets the
                        // digits-only keyboard.
                        if (setting.type != SettingType.Integer || setting.name != "NTP_TZHOUR") KeyboardType.Number
                        else KeyboardType.Uri
                    }

                    // Fractions and dotted addresses need the decimal separator.
                    SettingType.Float,
                    SettingType.IP,
                        -> KeyboardType.Decimal

                    else -> KeyboardType.Text
                }
                val keyboardOptions = KeyboardOptions(keyboardType = keyboard)
                // Each edit goes through valueChanged. The bottom padding adds 10.dp below the
                // field on top of the constraint modifier.
                BasicTextField(
                    value = value,
                    onValueChange = valueChanged(setting, activity, valueState),
                    modifier = modifier.width(width).padding(bottom = 10.dp),
                    enabled = enabled,
                    readOnly = false,
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    singleLine = true,
                )
            }

            // Map rows show only their description here.
            SettingType.Map -> {}
            SettingType.Button -> {
                // The label comes from buttonContent, and the click comes from buttonClick, which
                // picks a scanner by setting.action.
                Button(
                    onClick = buttonClick(setting, activity),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.primary),
                        contentColor = Color.White
                    ),
                    content = buttonContent
                )
            }

            SettingType.Header -> {}
            SettingType.Choice -> {
                Box(modifier = modifier) {
                    // An empty value is replaced by the minimum, so the first choice shows. The
                    // stored value must parse as an Int and, after min is subtracted, index into
                    // choiceList. With min 1 and value "3", the row shows choiceList[2].
                    if (setting.value == "")
                        setting.value = setting.min.toInt().toString()
                    // Stored choice values are offset by the setting's minimum
                    val txt = setting.choiceList[setting.value.toInt() - setting.min.toInt()]
                    val choiceText = AnnotatedString(txt)
                    val expanded = expandedState.value
                    // Any click on the text opens the menu. Dismissing the menu or picking an item
                    // closes it again through expandedState.
                    ClickableText(text = choiceText, onClick = onTextClicked(expandedState))
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = dismissMenu(expandedState),
                        content = dropdownMenuContent(setting, expandedState, valueState)
                    )
                }
            }

            // Shows valueState as plain text, with no way to edit it here.
            SettingType.ReadOnly -> {
                val readOnlyValue = valueState.value
                Text(
                    text = readOnlyValue,
                    modifier = modifier
                )
            }

            SettingType.Boolean -> {
                val booleanValue = valueState.value
                // Only the exact string "1" turns the switch on; "", "0" or any other value shows
                // it off.
                val checked = booleanValue == "1"
                val switchColors = SwitchDefaults.colors(
                    checkedTrackColor = colorResource(R.color.primary),
                    uncheckedTrackColor = Color.LightGray
                )
                Switch(
                    checked = checked,
                    onCheckedChange = switchChanged(setting, valueState, ipSwitchState),
                    modifier = modifier,
                    colors = switchColors
                )
            }
            // The other types are drawn by SettingGroupCard itself.
            else -> {}
        }
        // Runs after the row's children have added their constraints. The callback is scheduled as
        // a side effect, so it fires only once this composition is applied.
        if (scope.helpersHashCode != helpersHashCode) {
            SideEffect(effect = onHelpersChanged)
        }
    }

    /**
     * Stores what is typed. A field cleared while already empty stores "0"; each change is saved
     * under the setting name and logged.
     */
    private fun valueChanged(setting: Setting, activity: MainActivity, value: MutableState<String>) =
        { typed: String ->
            val newValue = if (typed == "" && setting.value == "") "0" else typed
            setting.value = newValue
            value.value = newValue
            activity.setString(setting.name, newValue)
            activity.display("---", "SETTING", "${setting.name}=\"${newValue}\"", MainActivity.DEBUG, MainActivity.LIGHT_GRAY)
        }

    /**
     * Opens the QR scanner whose result handler fits the setting's action.
     */
    private fun buttonClick(setting: Setting, activity: MainActivity) = {
        when (setting.action) {
            // Both launch a scanner with no input. The launcher used decides which result handler
            // in the activity gets the scan.
            ActionType.QrCloud -> activity.qrRequestCloud.launch(null)
            ActionType.QrMacAddress -> activity.qrRequestSensor.launch(null)
        }
    }

    private val buttonContent: @Composable RowScope.() -> Unit = { Text("OK") }

    /**
     * The character offset that ClickableText passes is ignored.
     */
    private fun onTextClicked(expanded: MutableState<Boolean>) = { _: Int -> expanded.value = true }

    private fun dismissMenu(expanded: MutableState<Boolean>) = { expanded.value = false }

    /**
     * One item per choice; picking one stores its position offset by min, so index 2 with min 1
     * is stored as "3".
     */
    private fun dropdownMenuContent(
        setting: Setting,
        expanded: MutableState<Boolean>,
        value: MutableState<String>
    ): @Composable ColumnScope.() -> Unit = {
        for (choice in setting.choiceList) {
            // Picking an item closes the menu before storing the value. indexOf returns the first
            // match, so if two choices share a label, picking either one stores the first one's
            // position.
            DropdownMenuItem(
                contentPadding = PaddingValues(start = 0.dp, end = 5.dp),
                modifier = Modifier.fillMaxWidth(),
                text = { Text(choice, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End) },
                onClick = {
                    expanded.value = false
                    setting.value = (setting.choiceList.indexOf(choice) + setting.min.toInt()).toString()
                    value.value = setting.value
                })
        }
    }

    /**
     * NTP_USE also switches the IP fields; PING_ACTIVATE can only be switched off here.
     */
    private fun switchChanged(setting: Setting, value: MutableState<String>, ipSwitch: MutableState<Boolean>) =
        { checked: Boolean ->
            if (setting.name == "NTP_USE") ipSwitch.value = checked
            if (setting.name != "PING_ACTIVATE" || !checked) {
                // For PING_ACTIVATE, turning it on stores nothing and the switch keeps showing
                // off; only turning it off is saved. Unlike typed values, switch changes update
                // setting.value but are not passed to activity.setString or logged. NTP_USE has
                // already updated ipSwitchState by this point.
                value.value = if (checked) "1" else "0"
                setting.value = value.value
            }
        }
}
