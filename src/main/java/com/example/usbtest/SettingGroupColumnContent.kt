/*
 * Draws one setting group as composable column content. It shows a coloured group title, then each
 * field as a description above an editable text box. After that come the nested query groups, each
 * with its own title and rows that put the description and text box side by side. Edits go
 * straight into the model objects and into per-field state kept across recompositions.
 * GroupCardContent runs the class against the ColumnScope that receives it.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.example.usbtest.model.SettingGroup

/**
 * The activity serves here only to turn 16 into a text size through getDpTextUnit.
 */
class SettingGroupColumnContent(private val specification: SettingGroup,
                                private val activity: MainActivity): @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {

        Text(
            text = specification.groupName,
            fontSize = activity.getDpTextUnit(16),
            color = colorResource(R.color.primary),
            modifier = Modifier.padding(10.dp),
        )
        for (spe in specification.list) {
            // State is remembered by call position inside the loop, giving one slot per field in
            // list order, so it survives recomposition.
            val text = remember { mutableStateOf("") }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This runs on every composition of the block and copies the model value into the
                // state, so the box shows the model's current value whenever it recomposes.
                text.value = spe.value
                Text(
                    text = spe.desc,
                    fontSize = activity.getDpTextUnit(16),
                    color = Color.Unspecified,
                    modifier = Modifier.padding(start = 10.dp)
                )
                // The callback is remembered per spe, so it is rebuilt only when the field object
                // changes. It writes the model first, then the state, and the state write triggers
                // recomposition.
                BasicTextField(
                    value = text.value,
                    onValueChange = remember(spe) {
                        { t -> spe.value = t; text.value = t }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, bottom = 10.dp),
                    readOnly = false,
                    textStyle = TextStyle(Color.Gray)
                )
            }
        }
        // Query groups follow the plain fields, and each gets its own coloured title followed by
        // one row per field.
        for (spec in specification.queryList) {
            Text(
                text = spec.groupName,
                fontSize = activity.getDpTextUnit(16),
                color = colorResource(R.color.primary),
                modifier = Modifier.padding(10.dp)
            )

            for (spe in spec.list) {
                val text = remember { mutableStateOf("") }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // This is the same refresh as in the field column: the state is reset from the
                    // model on each composition.
                    text.value = spe.value
                    Text(
                        text = spe.desc,
                        fontSize = activity.getDpTextUnit(16),
                        color = Color.Unspecified,
                        modifier = Modifier.padding(start = 10.dp)
                    )
                    // Unlike the top-level fields, this box has no fillMaxWidth, so it takes its
                    // own width beside the description.
                    BasicTextField(
                        value = text.value,
                        onValueChange = remember(spe) {
                            { t -> spe.value = t; text.value = t }
                        },
                        modifier = Modifier.padding(start = 10.dp, bottom = 10.dp),
                        readOnly = false,
                        textStyle = TextStyle(Color.Gray)
                    )
                }
            }
        }
    }
}

/**
 * A specification card's content: its fields, then its query groups.
 */
@Composable
fun ColumnScope.GroupCardContent(specification: SettingGroup, activity: MainActivity) =
    SettingGroupColumnContent(specification, activity)(this)
