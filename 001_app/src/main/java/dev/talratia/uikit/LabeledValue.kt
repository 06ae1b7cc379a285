/*
 * Renders label–value pairs as aligned rows and formats a zoom factor for display. The typealias
 * lets callers pass plain Pair values, which the code reads through label and value. format rounds
 * half up, so 0.125 shows as "13%".
 */
package dev.talratia.uikit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A label and its value, as a pair, so callers may hand plain pairs in.
 */
typealias LabeledValue = Pair<String, String>

val LabeledValue.label: String get() = first
val LabeledValue.value: String get() = second

/**
 * Shows each pair as one row: the label, then the value in bold.
 */
@Composable
fun LabeledValueList(list: List<LabeledValue>, modifier: Modifier = Modifier) {
    Column(modifier) {
        list.forEach { item ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // A fixed 96 dp label column lines the values up across rows; a longer label wraps
                // within that column.
                Text(item.label, Modifier.width(96.dp), style = MaterialTheme.typography.body2)
                Text(item.value, style = MaterialTheme.typography.body2, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The zoom factor as a whole percentage, e.g. 1.5 as "150%".
 */
fun format(value: Float): String = "${Math.round(value * 100)}%"
