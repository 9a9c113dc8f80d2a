/*
 * Composes one setting row inside a ConstraintLayout: an empty spacer and the description are
 * stacked from the top, then a control chosen by setting type is anchored to the description's top
 * and the parent's end. User edits flow back through the shared MutableState objects (value,
 * expanded, ipSwitch), and text edits also go into setting.value and the activity's stored
 * strings. The code writes contentTracker at the start of composition, and start, end and the
 * channel in a SideEffect after it, so observers of those objects can tell that the content ran.
 * scope.reset() must run before createRefs on every pass.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType
import kotlinx.coroutines.channels.Channel

/**
 * Every state object comes from the caller, so any other code that holds the same instances sees
 * the writes made here.
 */
internal class SettingRowLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val start: MutableState<Unit>,
    private val end: MutableState<Unit>,
    private val activity: MainActivity,
    private val setting: Setting,
    private val expanded: MutableState<Boolean>,
    private val value: MutableState<String>,
    private val ipSwitch: MutableState<Boolean>) {
    @Composable
    operator fun invoke(): Unit {
        // Assigning the tracker on each invocation marks that the content lambda ran, so code
        // observing this state sees every recomposition.
        contentTracker.value = Unit
        // Only an Unknown source (identity comparison) is replaced with Content, and a source that
        // is already set is left alone.
        if (compositionSource.value === CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting the scope before createRefs lets each recomposition create its references
        // afresh rather than adding to those from the last pass.
        scope.reset()
        val (spacerRef, descriptionRef, controlRef) = scope.createRefs()
        // This modifier is shared by every control: its top is aligned with the description and
        // its end with the parent's end, and the remembered lambda is rebuilt only when
        // descriptionRef changes.
        val modifier = with(scope) {
            Modifier.constrainAs(
                controlRef,
                remember<ConstrainScope.() -> Unit>(descriptionRef) { { top.linkTo(descriptionRef.top); end.linkTo(parent.end) } })
        }
        // The empty text acts as a spacer whose height comes from its 10-unit font, leaving a gap
        // above the description.
        Text(
            text = "",
            modifier = with(scope) {
                Modifier.constrainAs(
                    spacerRef,
                    remember<ConstrainScope.() -> Unit> { { top.linkTo(parent.top) } })
            },
            fontSize = activity.getDpTextUnit(10)
        )
        val desc = setting.desc
        // Headers are drawn in black and all other types in gray.
        val col = if (setting.type != SettingType.Header) Color.Gray else Color.Black
        val font = activity.getDpTextUnit(14)
        Text(text = desc,  color = col, fontSize = font,
            modifier = with(scope) {
                Modifier.constrainAs(
                    descriptionRef,
                    remember<ConstrainScope.() -> Unit>(spacerRef) { { top.linkTo(spacerRef.bottom) } })
            }.padding(bottom = 5.dp))
        // Map and Header add no control, so those rows show only the description.
        when (setting.type) {
            SettingType.Map -> {
            }
            SettingType.Button -> {
                Button(
                    onClick = remember(setting, activity) {
                        {
                            // setting.value is the input to the api call, which runs inside
                            // executeCodeAndWait, and the info dialog is posted back with
                            // runOnUiThread. For example, a 300-character reply is shown as its
                            // first 128 characters.
                            activity.executeCodeAndWait {
                                var res = activity.api(setting.value)
                                // Keep the displayed response short
                                if (res.length > 128) res = res.substring(0, 128)
                                activity.runOnUiThread {
                                    activity.showInfo("Paramètre", res)
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.primary),
                        contentColor = Color.White),
                    content = { Text("OK") })
            }
            SettingType.ReadOnly -> {
                // This shows the shared value state rather than setting.value, so it updates
                // whenever that state changes.
                Text(
                    text = value.value,
                    modifier = modifier)
            }
            SettingType.Header -> {
            }
            SettingType.Choice -> {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = modifier) {
                    // An empty value defaults to min, so the index below starts at 0.
                    // setting.value must parse as an integer from min to min + choiceList.size -
                    // 1.
                    if (setting.value == "") setting.value = setting.min.toInt().toString()
                    // With min 1 and value "3", the index is 2, so the third choice is displayed.
                    val sel = setting.choiceList[setting.value.toInt() - setting.min.toInt()]
                    ClickableText(
                        text = AnnotatedString(sel),
                        onClick = remember { { _: Int -> expanded.value = true } })
                    DropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = remember {
                            {
                                expanded.value = false
                            }
                        }) {
                        // Each entry in choiceList becomes one menu item, aligned to the end.
                        for (el in setting.choiceList) {
                            DropdownMenuItem(
                                contentPadding = PaddingValues(
                                    start = 0.dp,
                                    end = 5.dp
                                ),
                                modifier = Modifier.fillMaxWidth(),
                                text = { Text(el, modifier = Modifier.fillMaxWidth(),textAlign = TextAlign.End) },
                                onClick = remember(setting, el, expanded, value) {
                                    {
                                        expanded.value = false
                                        // The stored value is the item's index plus min, the
                                        // inverse of the lookup above. Picking the third label
                                        // with min 1 stores "3". With duplicate labels, indexOf
                                        // finds the first one.
                                        setting.value = (setting.choiceList.indexOf(el) + setting.min.toInt()).toString()
                                        // Copying into the shared state recomposes the row, so the
                                        // new choice is displayed.
                                        value.value = setting.value
                                    }
                                })
                        }
                    }
                }
            }
            SettingType.Boolean -> {
                // The switch is on only when value is exactly "1". Its handler updates the shared
                // state and does not write setting.value.
                Switch(
                    checked = value.value == "1",
                    onCheckedChange = remember(setting) {
                        { v: Boolean ->
                            if (setting.name == "NTP_USE") {
                                // NTP_USE toggles the IP fields
                                ipSwitch.value = v
                            }
                            // For PING_ACTIVATE, a true event leaves value unchanged, so the
                            // switch cannot be turned on from here and only turning it off is
                            // written. Every other setting stores "1" or "0".
                            if (setting.name != "PING_ACTIVATE" || !v)
                                value.value = if (v) "1" else "0"
                        }
                    },
                    modifier = modifier,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = colorResource(id = R.color.primary),
                        uncheckedTrackColor = Color.LightGray)
                )
            }
            SettingType.IP, SettingType.Integer, SettingType.String, SettingType.Float -> {
                // The text field reads the shared state, so edits show only after value.value is
                // written below.
                val v = value.value
                // IP fields other than PING_IP are disabled and drawn gray while ipSwitch is on,
                // and every other field stays enabled and black. The text is stored as typed, with
                // no check against the type.
                BasicTextField(
                    value = v,
                    onValueChange = remember(setting, activity) {
                        { typed: String ->
                            var newv = typed
                            // Clearing a field whose stored value is already empty stores "0". If
                            // the stored value is non-empty, clearing it stores "".
                            if (newv == "" && setting.value == "") newv = "0"
                            setting.value = newv
                            value.value = newv
                            // The text is saved under setting.name and then logged, in the same
                            // order on every keystroke.
                            activity.setString(setting.name, newv)
                            activity.display(
                                "---",
                                "SETTING",
                                "${setting.name}=\"${newv}\"",
                                MainActivity.DEBUG, MainActivity.LIGHT_GRAY
                            )
                        }
                    },
                    modifier = modifier.
                            // IP fields are 100 dp wide, others use their own width or 75 dp
                            width((if (setting.type == SettingType.IP) 100.dp else (if (setting.width != 0.dp) setting.width else 75.dp))).
                            padding(bottom = 10.dp),

                    enabled = !(setting.name != "PING_IP" && setting.type == SettingType.IP && ipSwitch.value) ,
                    singleLine = true,
                    textStyle = TextStyle.Default.copy(
                        color = if (setting.type != SettingType.IP || setting.type == SettingType.IP && !ipSwitch.value || setting.name == "PING_IP") Color.Black else Color.Gray,
                        fontSize = activity.getDpTextUnit(14),
                        textAlign = TextAlign.End
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType =
                        if (setting.type == SettingType.Integer && setting.name == "NTP_TZHOUR")
                            KeyboardType.Uri
                        else
                            when (setting.type) {
                                SettingType.IP -> KeyboardType.Decimal
                                SettingType.Float -> KeyboardType.Decimal
                                // An Integer named NTP_TZHOUR is caught earlier and gets the Uri
                                // keyboard instead of Number. IP and Float both use the decimal
                                // keyboard.
                                SettingType.Integer -> KeyboardType.Number
                                else -> KeyboardType.Text
                            }
                    ),
                )
            }
            else -> {}
        }
        // SideEffect runs after each successful composition and flags start and end. trySend does
        // not suspend, and its result is ignored, so a channel that cannot take the element does
        // not block composition.
        SideEffect(remember(scope, channel) {
            {
                start.value = Unit
                end.value = Unit
                channel.trySend(Unit)
            }
        })
    }
}
