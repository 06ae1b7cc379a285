/*
 * Opens a URI in the system browser, throwing IllegalArgumentException when AWT Desktop or its
 * BROWSE action is unavailable.
 */
package dev.talratia.app.domain.usecase

import java.awt.Desktop
import java.net.URI

class OpenBrowserUseCase() {
    operator fun invoke(uri: URI) {
        require(Desktop.isDesktopSupported()) { "Открытие браузера не поддерживается системой" }

        val desktop = Desktop.getDesktop()
        require(desktop.isSupported(Desktop.Action.BROWSE)) { "Открытие браузера не поддерживается системой" }

        desktop.browse(uri)
    }
}
