/*
 * Draws one settings group as a Compose section: a title row, then one 40dp row per setting, with
 * the setting's type choosing the widget. When the group's head setting is a Choice, the title row
 * also has a dropdown that picks an element number. That number is written to the setting, to
 * DeviceUtil.elem and to the remembered shownElement, and the group's list is then replaced by the
 * settings of gtElementList at that index. Text rows write edits straight into the Setting
 * objects, and each recomposition copies setting values back into the rows' remembered text.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout

import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType
import com.example.usbtest.utils.DeviceUtil

/**
 * Holds the group to draw and the activity. The activity turns the sizes 10, 14 and 16 into text
 * units through getDpTextUnit and is passed on to ConstraintLayoutContent. Content is a
 * ColumnScope extension, so a caller writes with(card) { Content() } inside a Column's content.
 */
class SettingGroupCard(val
                       group: SettingGroup,
                       private val activity: MainActivity
)
{
    /**
     * The opt-in covers the experimental Material 3 APIs used below, such as
     * TextFieldDefaults.textFieldColors.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.Content()
    {
        // remember keeps the value read on first composition. After that it changes only in the
        // dropdown's click handler, and writing it makes Compose run this function again with the
        // new index.
        val shownElement: MutableState<Int> = remember { mutableStateOf(DeviceUtil.elem.value) }

        Row(Modifier,verticalAlignment = Alignment.Top)
        {
            // weight(1f) gives the title all the width the head setting's box does not use, which
            // pushes the dropdown to the right end.
            Text( group.groupName, Modifier.padding(10.dp).weight(1f),
                fontSize = activity.getDpTextUnit(16),
                color = colorResource(id = R.color.primary),
            )

            if(group.headSetting != null)
            {
                val setting = group.headSetting

                // The non-null assertion relies on the check just above, because headSetting is
                // read again through group rather than smart-cast. Any other head setting type
                // draws nothing beside the title.
                if(setting!!.type == SettingType.Choice)
                {
                    Box(Modifier.padding(10.dp),contentAlignment = Alignment.TopStart)
                    {
                        var expanded by remember { mutableStateOf(false) }

                        // An empty value is replaced by the lower bound before the menu is drawn,
                        // so a min that converts to 1 gives "1".
                        if(setting.value == "")
                            setting.value = setting.min.toInt().toString()

                        // The label shows the current DeviceUtil.elem, not setting.value; the
                        // click handler sets both to the same number. Wrapping the lambda in
                        // remember keeps one instance across recompositions.
                        ClickableText(
                            text = AnnotatedString(DeviceUtil.elem.value.toString()),
                            onClick = remember { { expanded = true } }
                        )
                        // The menu is open while expanded is true and closes through
                        // onDismissRequest on an outside tap or back press.
                        DropdownMenu(
                            expanded = expanded,
                            onDismissRequest = remember { {expanded = false} },
                            Modifier.align(Alignment.CenterEnd)
                        )
                        {
                            // The range is inclusive: min 0 and max 3 give four items, 0 to 3. A
                            // max below min gives an empty menu.
                            for (i in setting.min.toInt()..setting.max.toInt())
                            {
                                // The chosen number is also used as an index into gtElementList,
                                // so every value from min to max must be a valid index there.
                                // Clearing isReadFromDevice marks that element as not yet loaded.
                                // Copying elem into shownElement triggers the recomposition.
                                DropdownMenuItem(
                                    onClick = {
                                        setting.value = i.toString()
                                        expanded = false
                                        DeviceUtil.elem.value = i
                                        DeviceUtil.gtElementList[setting.value.toInt()].isReadFromDevice=false
                                        shownElement.value = DeviceUtil.elem.value
                                    },
                                    text = { Text(i.toString()) }
                                )
                            }
                        }
                    }
                }

            }

        }

        // Starts true and is reassigned from each DHCP_MODE setting found in the list below.
        var isVisibleIP by remember { mutableStateOf(true) }
        // Switched by NTP_USE; while on, the IP fields but PING_IP are greyed.
        val ipSwitch = remember { mutableStateOf(false) }

        // a group with a head setting shows the settings of the selected element
        if(group.headSetting != null)
        {
            // Replacing group.list makes the Column below draw the chosen element's settings
            // instead of what the group held before. shownElement must be a valid index into
            // gtElementList.
            group.list = DeviceUtil.gtElementList[shownElement.value].list
            // This log walks the element at DeviceUtil.elem, which can differ from the one at
            // shownElement that is displayed. It prints again on every recomposition.
            for(setting in DeviceUtil.gtElementList[DeviceUtil.elem.value].list)
            {
                val str = setting.name+" = "+setting.value
                System.out.println(str)
            }
        }

        // Rows are stacked from the top and aligned to the start edge, with 10dp padding around
        // the whole list.
        Column(Modifier.padding(10.dp), Arrangement.Top, Alignment.Start)
        {
            // For head-setting groups this is the element's list assigned above, so the rows
            // change when another element is picked.
            for (setting in group.list)
            {
                if(setting.name == "DHCP_MODE")
                {
                    // Only the exact string "1" sets it true; any other value, the empty string
                    // included, sets it false.
                    isVisibleIP = setting.value == "1"
                }

                if(setting.name == "ASC")
                {
                    // This mutates the model. Once changed, the setting is ReadOnly and its value
                    // is no longer "2", so the check never fires twice. A ReadOnly row shows the
                    // placeholder.
                    if(setting.value == "2")
                    {
                        setting.type = SettingType.ReadOnly
                        setting.value = "не опред"
                    }
                }

                // These remember calls run inside the loop, so each row's state is tied to its
                // position in the list rather than to the setting itself.
                var text = remember { mutableStateOf("") }
                var expanded = remember { mutableStateOf(false) }

                // This copy runs on every recomposition, so the model value always replaces what
                // the row held before.
                text.value = setting.value

                // Every row has the same fixed height of 40dp. The top 1dp of it is padding that
                // separates the row from the one above.
                ConstraintLayout(
                    Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .padding(top = 1.dp)
                )
                {
                    // Switch, DateTime, Number and ASC leave the 40dp row empty.
                    when (setting.type)
                    {
                        SettingType.Switch ->
                        {

                        }

                        SettingType.Text ->
                        {
                            // The label starts in the primary colour and turns black once
                            // selectedText holds at least one character typed while this row is
                            // composed.
                            var colorT = colorResource(id = R.color.primary)
                            // selectedText only decides the label colour; the field itself shows
                            // text.value.
                            var selectedText by remember { mutableStateOf(TextFieldValue()) }

                            if (selectedText.text.length > 0)
                            {
                                colorT = colorResource(id = R.color.black)
                            }

                            // Typing updates text.value, selectedText and setting.value, which the
                            // next recomposition copies back into text.value.
                            TextField(
                                value = text.value,
                                onValueChange =
                                {
                                    selectedText = selectedText.copy(it)
                                    text.value = it
                                    setting.value = it
                                },
                                colors = TextFieldDefaults.textFieldColors(
                                    focusedIndicatorColor = colorResource(id = R.color.secondary),
                                    unfocusedIndicatorColor = colorResource(id = R.color.secondary),
                                    unfocusedLabelColor = colorResource(id = R.color.secondary),
                                    containerColor = colorResource(id = R.color.white),
                                    disabledIndicatorColor = colorResource(id = R.color.secondary)
                                ),
                                label = {
                                    Text(
                                        setting.desc, Modifier,
                                        fontSize = activity.getDpTextUnit(10), color = colorT
                                    )
                                },
                                textStyle = TextStyle(
                                    fontSize = activity.getDpTextUnit(14),
                                    color = colorResource(id = R.color.primary)
                                ),
                                modifier = Modifier
                            )
                        }
                        SettingType.DateTime ->
                        {

                        }
                        SettingType.Number ->
                        {

                        }
                        SettingType.ASC ->
                        {

                        }
                        // The field shows its own selectedText, which starts empty rather than
                        // from setting.value. Edits update selectedText and text.value, and
                        // setting.value is left as it was.
                        SettingType.MAC ->
                        {
                            var selectedText by remember { mutableStateOf(TextFieldValue()) }

                            // Here the label always uses the secondary colour, unlike in the Text
                            // case.
                            TextField(value = selectedText,
                                onValueChange = {
                                    selectedText = it
                                    text.value = it.text
                                },

                                colors = TextFieldDefaults.textFieldColors(
                                    focusedIndicatorColor = colorResource(id = R.color.secondary),
                                    unfocusedIndicatorColor = colorResource(id = R.color.secondary),
                                    unfocusedLabelColor = colorResource(id = R.color.secondary),
                                    containerColor = colorResource(id = R.color.white),
                                    disabledIndicatorColor = colorResource(id = R.color.secondary)
                                ),
                                label = {
                                    Text(
                                        setting.desc, Modifier,
                                        fontSize = activity.getDpTextUnit(10),
                                        color = colorResource(id = R.color.secondary)
                                    )
                                },
                                textStyle = TextStyle(
                                    fontSize = activity.getDpTextUnit(14),
                                    color = colorResource(id = R.color.primary)
                                ),
                                modifier = Modifier
                            )
                        }
                        // The app's own types: the row's content, with its value shown and written
                        // back.
                        else -> ConstraintLayoutContent(remember { mutableStateOf(Unit) }, this,
                            {}, activity, setting, expanded, text, ipSwitch)()
                    }

                }
            }
        }
    }
}
