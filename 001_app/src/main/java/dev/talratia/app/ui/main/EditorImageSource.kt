package dev.talratia.app.ui.main

import androidx.compose.ui.graphics.painter.Painter
import java.awt.image.BufferedImage

/** Изображение вместе с его Painter для отображения. */
data class EditorImageSource(
    val image: BufferedImage,
    val painter: Painter
)
