/*
 * Renders the given labeled values as a list through the uikit LabeledValueList.
 */
package dev.talratia.app.ui.main

import androidx.compose.runtime.Composable
import dev.talratia.uikit.LabeledValue
import dev.talratia.uikit.LabeledValueList

@Composable
fun DeviceInfo(list: List<LabeledValue>) {
    LabeledValueList(list)
}
