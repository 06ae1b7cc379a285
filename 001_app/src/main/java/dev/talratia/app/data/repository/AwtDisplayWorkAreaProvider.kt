/*
 * Lists the usable rectangle of every screen, with the primary screen first, in desktop
 * coordinates as floats and with system insets removed. Any exception yields an empty list.
 */
package dev.talratia.app.data.repository

import dev.talratia.app.domain.model.DisplayWorkArea
import dev.talratia.app.domain.repository.DisplayWorkAreaProvider
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

class AwtDisplayWorkAreaProvider : DisplayWorkAreaProvider {

    override fun workAreas(): List<DisplayWorkArea> = runCatching {
        val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val primary = environment.defaultScreenDevice
        // sortedBy is stable, so the other screens keep their order behind the primary.
        environment.screenDevices
            .sortedBy { device -> if (device == primary) 0 else 1 }
            .map { device ->
                val configuration = device.defaultConfiguration
                val bounds = configuration.bounds
                val insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration)
                // For example, a 1920x1080 screen at 0,0 with a 40-pixel bottom inset gives width
                // 1920 and height 1040.
                DisplayWorkArea(
                    x = (bounds.x + insets.left).toFloat(),
                    y = (bounds.y + insets.top).toFloat(),
                    width = (bounds.width - insets.left - insets.right).toFloat(),
                    height = (bounds.height - insets.top - insets.bottom).toFloat(),
                )
            }
    }.getOrElse { emptyList() }
}
