/*
 * Contract for a view whose zoom can be stepped in or out.
 */
package dev.talratia.app.ui.main

interface ZoomState {
    fun zoomIn()
    fun zoomOut()
}
