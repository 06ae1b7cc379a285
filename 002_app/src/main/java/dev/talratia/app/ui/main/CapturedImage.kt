/*
 * Holds one captured snapshot together with its pixel density, labeled details and source text.
 */
package dev.talratia.app.ui.main

import dev.talratia.uikit.LabeledValue
import java.awt.image.BufferedImage

data class CapturedImage(
    val snapshot: BufferedImage,
    val density: Float,
    val info: List<LabeledValue>,
    val source: String,
)
