package dev.talratia.uikit

import java.awt.Color
import javax.swing.JColorChooser

/**
 * A modal colour chooser; null when cancelled.
 */
fun showColorPicker(current: Color): Color? = JColorChooser.showDialog(null, "Цвет разметки", current)
